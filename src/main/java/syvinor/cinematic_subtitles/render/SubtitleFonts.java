/*
 * Turns a font config into a Minecraft Font, falling back step by step when a font cannot be
 * loaded. resolve first tries a chain of the primary font, each external fallback and the game's
 * own glyph providers. If that returns null, it tries the built-in fallback alone, and failing
 * that it returns the game font. Built fonts are cached under a key made of every setting that
 * changes glyphs, and keys that failed are remembered so they are not retried until clear runs.
 * The game's providers are found once by reflection on the game Font and reused by each chain
 * through a delegating provider.
 */
package syvinor.cinematic_subtitles.render;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

import syvinor.cinematic_subtitles.CinematicSubtitles;
import syvinor.cinematic_subtitles.config.FontConfig;
import syvinor.cinematic_subtitles.config.FontSource;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;

/**
 * 字体加载器：将用户配置的 TTF/OTF 字体加载为 Minecraft {@link Font}。
 * <p>
 * 使用 {@link TrueTypeGlyphProvider}（基于 STB TrueType 软渲染）。关键设置：
 * <ul>
 *   <li>{@code size} 从配置读取，决定布局尺寸（最小 4）。</li>
 *   <li>{@code oversample} 从配置读取（经 {@link FontConfig#clampOversample} 限幅），提高栅格化分辨率。</li>
 *   <li>{@code shiftX/shiftY} 从配置读取，作为字形偏移。</li>
 * </ul>
 *
 * <p><strong>构建模型：</strong>自定义字体构建为<em>提供者链</em>：主字体 + 可选的
 * {@link FontConfig#getFallbackExternal() 外部兜底} + <strong>游戏原生字体</strong>作为最后兜底
 * （{@link NativeDelegateProvider}）。主链构建失败时，若配置了内置兜底字体，则单独构建该字体；
 * 仍失败则回退到游戏原生字体。</p>
 */
public final class SubtitleFonts {

    /**
     * Maps chain keys and single-font keys to built fonts; reads and writes happen under the
     * SubtitleFonts class lock, which clear also takes.
     */
    private static final Map<String, Holder> CACHE = new HashMap<>();

    /** 曾构建失败、不应重试的链键，避免每次 render 重复抛异常填日志。 */
    private static final Set<String> FAILED = new HashSet<>();

    /** 游戏原生字体面 provider 缓存（懒加载、仅一次）；探测失败为 null。 */
    private static volatile List<GlyphProvider> nativeProviders;
    /**
     * Written after nativeProviders inside the lock, so a thread that sees it true without locking
     * also sees the finished list.
     */
    private static volatile boolean nativeProbed = false;

    private SubtitleFonts() {}

    /**
     * 解析字体。配置为空或来源为游戏原生时直接返回原生字体。
     */
    public static Font resolve(FontConfig config) {
        Font nativeFont = Minecraft.m_91087_().f_91062_;
        if (config == null) return nativeFont;
        if (config.getSource() == FontSource.GAME_NATIVE) return nativeFont;

        Font chain = buildChain(config);
        // buildChain returns null for a blank path, for unreadable or too-short bytes, for a
        // failed provider, or for a key that failed before.
        if (chain == null && !config.getFallbackBuiltin().isEmpty()) {
            // 主链失败时改用内置兜底字体单独构建（不含原生兜底）。
            chain = buildSingle(config, FontSource.BUILTIN, config.getFallbackBuiltin());
        }
        if (chain == null) {
            CinematicSubtitles.LOGGER.debug("[SubtitleFonts] Fallback to game native font for '{}'", config.getPath());
            return nativeFont;
        }
        return chain;
    }

    /**
     * Drops both caches and the probe result, so the next resolve rebuilds fonts from disk or
     * resources and probes the game font again.
     */
    public static void clear() {
        synchronized (SubtitleFonts.class) {
            CACHE.clear();
            FAILED.clear();
            // 原生字体面缓存一并失效，下次重新探测。
            nativeProviders = null;
            nativeProbed = false;
        }
    }

    /**
     * 构建提供者链：主字体 → 外部兜底 → 游戏原生最后兜底。
     *
     * @return 构建好的 {@link Font}（缓存命中直接返回）；主字体字节取不到/构建失败返回 null
     */
    private static Font buildChain(FontConfig config) {
        String primaryPath = config.getPath();
        if (primaryPath == null || primaryPath.isBlank()) return null;
        String key = chainKey(config);

        // The lock covers only the lookup; reading and building run outside it, so two threads
        // asking for one new key may both build, and the later put replaces the earlier holder.
        synchronized (SubtitleFonts.class) {
            Holder cached = CACHE.get(key);
            if (cached != null) return cached.font;
            if (FAILED.contains(key)) return null;
        }

        try {
            byte[] primary = readBytes(config.getSource(), primaryPath);
            // Fewer than 16 bytes is treated like a missing file, and the key is marked failed.
            if (primary == null || primary.length < 16) {
                CinematicSubtitles.LOGGER.warn("[SubtitleFonts] Font file not found or empty: {} ({})",
                        primaryPath, config.getSource());
                return markFailed(key);
            }
            List<GlyphProvider> providers = new ArrayList<>();
            GlyphProvider primaryProvider = makeProvider(primary, config.getSize(),
                    config.getOversample(), config.getShiftX(), config.getShiftY());
            if (primaryProvider == null) return markFailed(key);
            providers.add(primaryProvider);

            // 外部兜底（失败跳过、不阻断）。
            for (String extra : config.getFallbackExternal()) {
                try {
                    byte[] fallbackBytes = readBytes(FontSource.EXTERNAL, extra);
                    GlyphProvider fallbackProvider = fallbackBytes == null ? null
                            : makeProvider(fallbackBytes, config.getSize(), config.getOversample(),
                                    config.getShiftX(), config.getShiftY());
                    if (fallbackProvider != null) providers.add(fallbackProvider);
                    else CinematicSubtitles.LOGGER.warn("[SubtitleFonts] Fallback font '{}' not found or unreadable, skipped", extra);
                } catch (Throwable t) {
                    CinematicSubtitles.LOGGER.warn("[SubtitleFonts] Fallback font '{}' failed to load, skipped", extra, t);
                }
            }

            // 游戏原生兜底（最后）：自定义字体未覆盖的字符交给原生字体。
            List<GlyphProvider> nativeProviders = nativeProviders();
            if (nativeProviders != null && !nativeProviders.isEmpty()) {
                providers.add(new NativeDelegateProvider(nativeProviders));
            }

            Holder holder = assemble(providers, key, config.getSize());
            synchronized (SubtitleFonts.class) {
                CACHE.put(key, holder);
            }
            CinematicSubtitles.LOGGER.info("[SubtitleFonts] Loaded font chain '{}' size={} oversample={} fallbacks={} nativeDelegate={}",
                    key, config.getSize(), config.getOversample(), config.getFallbackExternal().size(), nativeProviders != null);
            return holder.font;
        } catch (Throwable t) {
            CinematicSubtitles.LOGGER.warn("[SubtitleFonts] Failed to load font '{}' ({}), fallback to native",
                    primaryPath, config.getSource(), t);
            return markFailed(key);
        }
    }

    /** 构建单一来源字体（不含外部兜底与原生兜底）。 */
    private static Font buildSingle(FontConfig config, FontSource source, String path) {
        if (path == null || path.isBlank()) return null;
        // This key omits fallbacks, so single builds of one path with equal size, oversample and
        // shift share a cache entry across configs.
        String key = source.name().toLowerCase(Locale.ROOT) + "|" + path + "|" + config.getSize()
                + "|" + config.getOversample() + "|" + config.getShiftX() + "|" + config.getShiftY();
        synchronized (SubtitleFonts.class) {
            Holder cached = CACHE.get(key);
            if (cached != null) return cached.font;
            if (FAILED.contains(key)) return null;
        }
        try {
            byte[] fontBytes = readBytes(source, path);
            if (fontBytes == null || fontBytes.length < 16) return markFailed(key);
            GlyphProvider provider = makeProvider(fontBytes, config.getSize(), config.getOversample(),
                    config.getShiftX(), config.getShiftY());
            if (provider == null) return markFailed(key);
            Holder holder = assemble(List.of(provider), key, config.getSize());
            synchronized (SubtitleFonts.class) {
                CACHE.put(key, holder);
            }
            return holder.font;
        } catch (Throwable t) {
            CinematicSubtitles.LOGGER.warn("[SubtitleFonts] Failed to load font '{}' ({}), fallback to native",
                    path, source, t);
            return markFailed(key);
        }
    }

    /**
     * Always returns null, so callers can return its result directly.
     */
    private static Font markFailed(String key) {
        synchronized (SubtitleFonts.class) {
            FAILED.add(key);
        }
        return null;
    }

    /** 用命名 {@link ResourceLocation} 把提供者链包装为 {@link FontSet}，再建 {@link Font}。 */
    private static Holder assemble(List<GlyphProvider> providers, String key, int size) {
        // The name comes from the key's hash. A key hashing to Integer.MIN_VALUE stays negative
        // after Math.abs, and toHexString prints it as 80000000, so the path still holds only hex
        // digits. Distinct keys with equal hashes share a name.
        ResourceLocation name = new ResourceLocation("cinematic_subtitles",
                "subtitle/" + Integer.toHexString(Math.abs(key.hashCode())));
        FontSet fontSet = new FontSet(Minecraft.m_91087_().m_91097_(), name);
        fontSet.m_95071_(providers);

        // The lambda ignores the requested location, so every lookup this Font makes resolves to
        // the one FontSet.
        Font font = new Font(location -> fontSet, false);
        return new Holder(font);
    }

    // ── 提供者构建 ──────────────────────────────────────────────

    /**
     * 将字体字节数组构建为 TrueTypeGlyphProvider；失败返回 null。
     */
    private static GlyphProvider makeProvider(byte[] fontBytes, int size, float oversample, float shiftX, float shiftY) {
        try {
            // STB reads the font through native memory, so the bytes are copied into a direct
            // buffer; flip sets the position to 0 and the limit to the length before reading.
            ByteBuffer buffer = ByteBuffer.allocateDirect(fontBytes.length).order(ByteOrder.nativeOrder());
            buffer.put(fontBytes);
            buffer.flip();
            STBTTFontinfo info = STBTTFontinfo.create();
            // A false result means the bytes are not a font STB can parse; the exception is caught
            // below and turned into null.
            if (!STBTruetype.stbtt_InitFont(info, buffer)) {
                throw new IllegalStateException("stbtt_InitFont failed (not ttf/otf?)");
            }
            float os = FontConfig.clampOversample(oversample);
            // skip = 空串（不跳过任何字符）。
            return new TrueTypeGlyphProvider(buffer, info, Math.max(4, size), os, shiftX, shiftY, "");
        } catch (Throwable t) {
            CinematicSubtitles.LOGGER.warn("[SubtitleFonts] Glyph provider creation failed: {}", t.toString());
            return null;
        }
    }

    /** 链缓存键：影响 glyph 外观的全部参数 + 兜底集合。 */
    private static String chainKey(FontConfig config) {
        // Fallbacks are joined with '>', so the list [a.ttf, b.ttf] gives a.ttf>b.ttf, and
        // reversing the list gives a different key.
        return config.getSource().name().toLowerCase(Locale.ROOT) + "|" + config.getPath()
                + "|" + config.getSize() + "|" + config.getOversample()
                + "|" + config.getShiftX() + "|" + config.getShiftY()
                + "|" + config.getFallbackBuiltin() + "|" + String.join(">", config.getFallbackExternal());
    }

    // ── 游戏原生字体面探测 ────────────────────────────────────────

    /**
     * 探测游戏当前原生字体面（{@code minecraft:default}）的 {@link GlyphProvider} 列表，
     * 作为自定义链的最后兜底。找出 {@link Font} 中的 Function 字段，以 {@code minecraft:default}
     * 调用一次，再从返回的字体集对象读出 {@code List<GlyphProvider>} 字段。靠字段类型/泛型结构定位，
     * 任一环节定位失败视为不可用（降级为无原生兜底）。
     */
    private static List<GlyphProvider> nativeProviders() {
        // The first check runs without the lock for the common case; the second check, inside the
        // lock, stops two threads from probing at once.
        if (nativeProbed) return nativeProviders;
        synchronized (SubtitleFonts.class) {
            if (nativeProbed) return nativeProviders;
            try {
                Font nativeFont = Minecraft.m_91087_().f_91062_;
                Field funcField = findFieldByType(Font.class, Function.class);
                Field listField = null;
                Object currentSet = null;
                if (funcField != null && nativeFont != null) {
                    funcField.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Function<Object, Object> fn = (Function<Object, Object>) funcField.get(nativeFont);
                    currentSet = fn.apply(new ResourceLocation("minecraft", "default"));
                    if (currentSet != null) {
                        listField = findProviderListField(currentSet.getClass());
                    }
                }
                if (listField != null && currentSet != null) {
                    listField.setAccessible(true);
                    List<?> raw = (List<?>) listField.get(currentSet);
                    List<GlyphProvider> copy = new ArrayList<>();
                    // Entries that are not GlyphProvider are dropped, and an empty copy becomes
                    // null, so callers see a single "unavailable" value.
                    for (Object o : raw) if (o instanceof GlyphProvider gp) copy.add(gp);
                    nativeProviders = copy.isEmpty() ? null : copy;
                } else {
                    nativeProviders = null;
                }
            } catch (Throwable t) {
                CinematicSubtitles.LOGGER.debug("[SubtitleFonts] Native font provider probe failed: {}", t.toString());
                nativeProviders = null;
            }
            // Set even after a failed probe, so a failure is not retried until clear.
            nativeProbed = true;
            return nativeProviders;
        }
    }

    /** 反射用：找第一个类型为（或可赋值为）{@code expected} 的声明字段。 */
    private static Field findFieldByType(Class<?> owner, Class<?> expected) {
        // Only fields declared on owner are searched, not inherited ones, and the first match in
        // getDeclaredFields order wins.
        for (Field f : owner.getDeclaredFields()) {
            if (expected.isAssignableFrom(f.getType())) return f;
        }
        return null;
    }

    /** 找类型为 {@code List} 且元素泛型为 {@link GlyphProvider} 的字段。 */
    private static Field findProviderListField(Class<?> owner) {
        for (Field f : owner.getDeclaredFields()) {
            if (!List.class.isAssignableFrom(f.getType())) continue;
            Type generic = f.getGenericType();
            // A raw List, or one whose element type is a wildcard or a type variable rather than a
            // class, is skipped.
            if (generic instanceof ParameterizedType pt) {
                Type arg = pt.getActualTypeArguments().length > 0 ? pt.getActualTypeArguments()[0] : null;
                if (arg instanceof Class<?> c && GlyphProvider.class.isAssignableFrom(c)) return f;
            }
        }
        return null;
    }

    /**
     * 将请求依次委托给游戏原生字体的 provider 列表，返回第一个非空字形。
     * 由 {@link #buildChain} 追加在自定义链之后，作为最后兜底；单个 provider 抛异常时跳过。
     */
    private static final class NativeDelegateProvider implements GlyphProvider {
        private final List<GlyphProvider> delegate;

        NativeDelegateProvider(List<GlyphProvider> delegate) {
            this.delegate = delegate;
        }

        @Override
        public GlyphInfo m_214022_(int codepoint) {
            // Delegates are asked in list order; one that throws is treated as having no glyph,
            // and null is returned when none has it.
            for (GlyphProvider p : delegate) {
                try {
                    GlyphInfo gi = p.m_214022_(codepoint);
                    if (gi != null) return gi;
                } catch (Throwable ignored) {
                }
            }
            return null;
        }

        @Override
        public IntSet m_6990_() {
            // Returns the union of every delegate's set, leaving out any delegate that throws.
            IntOpenHashSet all = new IntOpenHashSet();
            for (GlyphProvider p : delegate) {
                try {
                    all.addAll(p.m_6990_());
                } catch (Throwable ignored) {
                }
            }
            return all;
        }

        @Override
        public void close() {
            // 原生字体面归游戏所有，此处不关闭。
        }
    }

    // ── 字节读取 ────────────────────────────────────────────────

    private static byte[] readBytes(FontSource source, String path) throws Exception {
        if (source == FontSource.EXTERNAL) {
            Path p = Path.of(path);
            // A relative path is looked up first under the fonts directory, then under the game
            // directory: cjk.ttf becomes fontsDir/cjk.ttf if that file exists.
            if (!p.isAbsolute()) {
                Path inConfig = StyleConfigLoader.fontsDir().resolve(path);
                if (Files.exists(inConfig)) {
                    p = inConfig;
                } else {
                    p = FMLPaths.GAMEDIR.get().resolve(path);
                }
            }
            // A missing file gives null rather than an exception, so callers log it as not found.
            if (!Files.exists(p)) return null;
            return Files.readAllBytes(p);
        }
        // Any source other than EXTERNAL is read as a game resource; an empty Optional means there
        // is no such resource and yields null.
        ResourceLocation location = toResourceLocation(path);
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (res.isEmpty()) return null;
        // try-with-resources closes the stream after the bytes are read.
        try (InputStream in = res.get().m_215507_()) {
            return in.readAllBytes();
        }
    }

    private static ResourceLocation toResourceLocation(String path) {
        String clean = path.replace('\\', '/');
        // Examples: assets\x.ttf becomes cinematic_subtitles:fonts/x.ttf, mymod:fonts/x.ttf keeps
        // the namespace mymod, and font/x.ttf stays cinematic_subtitles:font/x.ttf.
        if (clean.startsWith("assets/")) clean = clean.substring("assets/".length());
        if (clean.contains(":")) {
            String[] parts = clean.split(":", 2);
            return new ResourceLocation(parts[0], parts[1]);
        }
        if (!clean.startsWith("fonts/") && !clean.startsWith("font/")) {
            return new ResourceLocation("cinematic_subtitles", "fonts/" + clean);
        }
        return new ResourceLocation("cinematic_subtitles", clean);
    }

    /**
     * Wraps the built Font as a cache value.
     */
    private static final class Holder {
        final Font font;

        Holder(Font font) {
            this.font = font;
        }
    }
}
