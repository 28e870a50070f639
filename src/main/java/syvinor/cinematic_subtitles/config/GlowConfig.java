/*
 * Holds glow settings and computes the glow strength at a given time. The setters clamp radius,
 * intensity and period to be non-negative, clamp the pulse bounds to [0, 1], and replace a null or
 * blank colour with white. evaluate scales intensity by a sine wave between pulseMin and pulseMax
 * when a pulse period is set. Colour parsing is delegated to FontConfig.
 */
package syvinor.cinematic_subtitles.config;

/** 辉光配置：颜色、半径、强度与可选的脉冲。 */
public class GlowConfig {

    private String color = "#FFFFFF";
    private int radius = 6;
    private double intensity = 1.0;
    /** 脉冲周期(ms)，≤0 为常亮 */
    private int pulsePeriod = 0;
    private double pulseMin = 0.4;
    private double pulseMax = 1.0;

    /** 是否启用旧式辉光渲染。 */
    private boolean oldGlow = false;

    public boolean isOldGlow() { return oldGlow; }

    public void setOldGlow(boolean oldGlow) { this.oldGlow = oldGlow; }

    public boolean isEnabled() {
        // A zero radius or zero intensity turns the glow off whatever the colour.
        return radius > 0 && intensity > 0;
    }

    /** 此刻辉光强度系数。 */
    public double evaluate(double elapsedMillis) {
        if (pulsePeriod <= 0) {
            return intensity;
        }
        // With period 1000 and the defaults, 250 ms gives sin(π/2), so wave 1 and intensity·1.0;
        // 750 ms gives wave 0, so intensity·0.4; 0 ms gives wave 0.5, so intensity·0.7.
        double phase = (elapsedMillis % pulsePeriod) / pulsePeriod;
        double wave = 0.5 + 0.5 * Math.sin(phase * Math.PI * 2);
        return intensity * (pulseMin + (pulseMax - pulseMin) * wave);
    }

    /** 辉光色 ARGB；无 alpha 前缀的 6 位 hex 按不透明处理（复用 {@link FontConfig#parseColor}）。 */
    public int getColorArgb() {
        return FontConfig.normalizeArgb(FontConfig.parseColor(this.color));
    }

    public String getColor() { return color; }

    public void setColor(String color) {
        this.color = (color == null || color.isBlank()) ? "#FFFFFF" : color;
    }

    public int getRadius() { return radius; }

    public void setRadius(int radius) { this.radius = Math.max(0, radius); }

    public double getIntensity() { return intensity; }

    public void setIntensity(double intensity) { this.intensity = Math.max(0, intensity); }

    public int getPulsePeriod() { return pulsePeriod; }

    public void setPulsePeriod(int pulsePeriod) { this.pulsePeriod = Math.max(0, pulsePeriod); }

    public double getPulseMin() { return pulseMin; }

    public void setPulseMin(double pulseMin) { this.pulseMin = Math.max(0, Math.min(1, pulseMin)); }

    public double getPulseMax() { return pulseMax; }

    public void setPulseMax(double pulseMax) { this.pulseMax = Math.max(0, Math.min(1, pulseMax)); }
}
