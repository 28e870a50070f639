package syvinor.cinematic_subtitles.render;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Decodes still images and animated GIFs into a frame list with per-frame
 * delays, for the cinematic-subtitle picture / animated-GIF display.
 *
 * Non-GIF formats decode to a single frame using the JDK's {@link ImageIO}.
 * GIFs are decoded with the JDK's GIF {@link ImageReader} and their frames are
 * COMPOSITED onto a full-size canvas honouring each frame's
 * {@code imageLeftPosition}/{@code imageTopPosition} and its
 * {@code disposalMethod} - so partial, transparent-sprite GIFs animate
 * correctly instead of drawing as scattered fragments.
 *
 * This class uses no Minecraft or GL code.
 */
public final class GifFrames {
    /** Delay used when a GIF frame declares a zero / absent delay (ms). */
    public static final int DEFAULT_DELAY_MS = 100;

    private GifFrames() {
    }

    /** A decoded image: an ordered frame list plus per-frame delays (ms). */
    public static final class Result {
        /** Composited full-canvas frames (single element for static images). */
        public final List<BufferedImage> frames;
        /** Per-frame display duration in milliseconds (never 0). */
        public final int[] delaysMs;
        /** Canvas width (the image width for still images). */
        public final int width;
        /** Canvas height. */
        public final int height;
        /** Sum of {@link #delaysMs} (one loop). */
        public final long totalMs;

        Result(List<BufferedImage> frames, int[] delaysMs, int width, int height, long totalMs) {
            this.frames = frames;
            this.delaysMs = delaysMs;
            this.width = width;
            this.height = height;
            this.totalMs = totalMs;
        }

        public boolean isAnimated() {
            return frames.size() > 1;
        }

        public int frameCount() {
            return frames.size();
        }
    }

    /** Returns true when the leading bytes look like a GIF87a/GIF89a header. */
    public static boolean isGif(byte[] data) {
        // Needs the six-byte signature "GIF87a" or "GIF89a"; null or shorter input is not a GIF.
        return data != null && data.length >= 6
                && data[0] == 'G' && data[1] == 'I' && data[2] == 'F'
                && data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
    }

    /**
     * Decodes image bytes into frames. GIFs are composited full-canvas; anything
     * else becomes a one-frame result. Throws {@link IOException} on empty data or
     * an unsupported payload so callers can skip it gracefully.
     */
    public static Result decode(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("Empty image data");
        }
        if (!isGif(data)) {
            // ImageIO.read returns null when no reader accepts the bytes; that becomes an
            // IOException.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) {
                throw new IOException("Unsupported image format");
            }
            return single(img);
        }
        return decodeGif(data);
    }

    /** A single one-frame result for any non-animated image. */
    public static Result single(BufferedImage img) {
        BufferedImage argb = toArgb(img);
        List<BufferedImage> frames = List.of(argb);
        int[] delays = {DEFAULT_DELAY_MS};
        // A still image has one frame of DEFAULT_DELAY_MS, so its totalMs is 100.
        return new Result(frames, delays, argb.getWidth(), argb.getHeight(), DEFAULT_DELAY_MS);
    }

    private static Result decodeGif(byte[] data) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF ImageReader available");
        }
        ImageReader reader = readers.next();
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(iis, false);
            int count = reader.getNumImages(true);
            if (count <= 0) {
                throw new IOException("GIF contains no frames");
            }
            // Logical screen size from the stream metadata (fallback: first frame).
            int screenW = 0;
            int screenH = 0;
            try {
                IIOMetadata streamMeta = reader.getStreamMetadata();
                Node root = streamMeta.getAsTree("javax_imageio_gif_stream_1.0");
                screenW = Integer.parseInt(attr(root, "LogicalScreenDescriptor", "logicalScreenWidth", "0"));
                screenH = Integer.parseInt(attr(root, "LogicalScreenDescriptor", "logicalScreenHeight", "0"));
            } catch (Exception ignored) {
                // fall through to first-frame dimensions
            }
            // A missing or zero logical screen size falls back to the first frame's size; both are
            // then clamped to at least 1.
            if (screenW <= 0) {
                screenW = reader.getWidth(0);
            }
            if (screenH <= 0) {
                screenH = reader.getHeight(0);
            }
            screenW = Math.max(1, screenW);
            screenH = Math.max(1, screenH);

            // One canvas carries state across frames and each output frame is a full copy.
            // Example: 100 frames at 480 x 270 take about 52 MB.
            BufferedImage master = new BufferedImage(screenW, screenH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = master.createGraphics();
            g.setComposite(AlphaComposite.SrcOver);

            List<BufferedImage> frames = new ArrayList<>(count);
            int[] delays = new int[count];
            BufferedImage restore = null;
            int prevDisposal = 0;
            int prevX = 0, prevY = 0, prevW = screenW, prevH = screenH;

            for (int i = 0; i < count; i++) {
                FrameMeta meta = readFrameMeta(reader, i, screenW, screenH);
                // Apply the previous frame's disposal before drawing this one.
                if (i > 0) {
                    if (prevDisposal == 2) {
                        clearRect(g, prevX, prevY, prevW, prevH);
                    } else if (prevDisposal == 3 && restore != null) {
                        g.setComposite(AlphaComposite.Src);
                        g.drawImage(restore, 0, 0, null);
                        g.setComposite(AlphaComposite.SrcOver);
                    }
                }
                // The snapshot is taken before this frame is drawn, so the next iteration can undo
                // this frame.
                if (meta.disposal == 3) {
                    restore = copy(master);
                }
                BufferedImage frame = reader.read(i, reader.getDefaultReadParam());
                // A frame exactly the canvas size is drawn at the origin and its offsets are
                // ignored.
                int dx = (frame.getWidth() == screenW && frame.getHeight() == screenH) ? 0 : meta.left;
                int dy = (frame.getWidth() == screenW && frame.getHeight() == screenH) ? 0 : meta.top;
                g.drawImage(frame, dx, dy, null);
                frames.add(copy(master));

                // GIF delays are hundredths of a second: 4 becomes 40 ms, 0 or negative becomes
                // 100 ms, and every delay ends up at least 10 ms.
                int delay = meta.delayUnits > 0 ? meta.delayUnits * 10 : DEFAULT_DELAY_MS;
                delays[i] = Math.max(10, delay);
                prevDisposal = meta.disposal;
                // Where this frame was drawn and its size; a disposal-2 clear in the next
                // iteration uses this rectangle.
                prevX = dx;
                prevY = dy;
                prevW = frame.getWidth();
                prevH = frame.getHeight();
            }
            g.dispose();

            long total = 0;
            for (int d : delays) {
                total += d;
            }
            return new Result(frames, delays, screenW, screenH, total);
        } finally {
            // The reader is disposed even when decoding throws.
            reader.dispose();
        }
    }

    private static final class FrameMeta {
        int left;
        int top;
        int delayUnits; // hundredths of a second
        int disposal;   // 0 none, 1 doNotDispose, 2 restoreToBackground, 3 restoreToPrevious
    }

    private static FrameMeta readFrameMeta(ImageReader reader, int index, int screenW, int screenH) {
        FrameMeta m = new FrameMeta();
        // 10 hundredths (100 ms) is used when the metadata cannot be read.
        m.delayUnits = 10;
        try {
            IIOMetadata meta = reader.getImageMetadata(index);
            Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
            m.left = parseInt(attr(root, "ImageDescriptor", "imageLeftPosition", "0"), 0);
            m.top = parseInt(attr(root, "ImageDescriptor", "imageTopPosition", "0"), 0);
            m.delayUnits = parseInt(attr(root, "GraphicControlExtension", "delayTime", "10"), 10);
            String disposal = attr(root, "GraphicControlExtension", "disposalMethod", "none");
            switch (disposal) {
                case "restoreToBackgroundColor": m.disposal = 2; break;
                case "restoreToPrevious":        m.disposal = 3; break;
                case "doNotDispose":             m.disposal = 1; break;
                default:                         m.disposal = 0; break;
            }
        } catch (Exception ignored) {
            // keep whatever was read so far
        }
        // Offsets are clamped so a frame always starts inside the canvas; it may still extend past
        // the right or bottom edge.
        m.left = Math.max(0, Math.min(screenW - 1, m.left));
        m.top = Math.max(0, Math.min(screenH - 1, m.top));
        return m;
    }

    private static String attr(Node root, String tag, String name, String fallback) {
        // Returns the fallback when the root is not an element or the tag or attribute is missing;
        // only the first matching tag is read.
        if (!(root instanceof Element)) {
            return fallback;
        }
        NodeList list = ((Element) root).getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return fallback;
        }
        Node n = list.item(0).getAttributes().getNamedItem(name);
        return n == null ? fallback : n.getNodeValue();
    }

    private static int parseInt(String raw, int fallback) {
        try {
            // Any parse failure, including null input, yields the fallback.
            return Integer.parseInt(raw.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void clearRect(Graphics2D g, int x, int y, int w, int h) {
        g.setComposite(AlphaComposite.Src);
        // Src composite writes the transparent colour directly instead of blending it over the
        // canvas.
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(x, y, w, h);
        g.setComposite(AlphaComposite.SrcOver);
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Src copies alpha exactly, so transparent pixels stay transparent in the copy.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage toArgb(BufferedImage src) {
        // An image already in TYPE_INT_ARGB is returned itself, not copied.
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) {
            return src;
        }
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Sum of the per-frame delays (one loop length, ms), each counted as at least 1. */
    public static long totalMillis(int[] delaysMs) {
        if (delaysMs == null) {
            return 0L;
        }
        long total = 0L;
        for (int d : delaysMs) {
            // Counting each delay as at least 1 keeps zero or negative entries from shrinking the
            // loop length.
            total += Math.max(1, d);
        }
        return total;
    }

    /**
     * Picks the frame index to show for a looping animation at the given elapsed time.
     * Returns 0 for null, empty or single-frame input.
     *
     * Two modes:
     *  - delay mode ({@code fpsOverride <= 0}): cycle by the per-frame delays;
     *    the index is found by walking accumulated time through the delay array.
     *  - fixed-rate mode ({@code fpsOverride > 0}): uniform frame rate of {@code fpsOverride}.
     */
    public static int frameIndexAt(int[] delaysMs, double elapsedSeconds, double fpsOverride) {
        // Null, empty and single-frame input all show frame 0.
        if (delaysMs == null || delaysMs.length <= 1) {
            return 0;
        }
        double t = Math.max(0.0D, elapsedSeconds);
        int n = delaysMs.length;
        if (fpsOverride > 0.0D) {
            // Example: 12 fps at 1.0 s over 5 frames gives floor(12) % 5 = 2. Negative elapsed
            // time was already clamped to 0.
            return (int) Math.floor(t * fpsOverride) % n;
        }
        long total = totalMillis(delaysMs);
        if (total <= 0) {
            return 0;
        }
        // walk the cumulative delay array so each frame holds for its full declared time
        long ms = (long) (t * 1000.0D) % total;
        long acc = 0L;
        for (int i = 0; i < n; i++) {
            acc += Math.max(1, delaysMs[i]);
            if (ms < acc) {
                return i;
            }
        }
        return n - 1;
    }
}
