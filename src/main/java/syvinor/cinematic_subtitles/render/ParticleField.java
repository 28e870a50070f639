/*
 * Computes each particle's draw state from a config, an elapsed time and a seed, keeping nothing
 * between calls, so the same inputs give the same particles. Each particle index takes five fixed
 * random values from rand for its spawn point and for angle, speed and size jitter. Its age then
 * drives straight-line motion, gravity, spin and a fade curve from envelope. ParticlePainter calls
 * simulate each time it draws.
 */
package syvinor.cinematic_subtitles.render;

import java.util.ArrayList;
import java.util.List;

import syvinor.cinematic_subtitles.config.ParticleConfig;

/**
 * 纯数学的粒子模拟。给定配置与时间，确定性地计算每个粒子的位置/大小/透明度/旋转角，
 * 不持有任何可变状态，天然无状态、无内存增长。
 *
 * <p>被渲染器（{@link ParticlePainter}）使用。
 */
public final class ParticleField {

    /** 一个粒子某一刻的绘制参数。 */
    public static final class Particle {
        public final float x, y;
        public final float size;
        public final float alpha;
        public final float rotationDeg;

        public Particle(float x, float y, float size, float alpha, float rotationDeg) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.alpha = alpha;
            this.rotationDeg = rotationDeg;
        }
    }

    private ParticleField() {
    }

    /**
     * 计算 {@code timeSec} 时刻该特效的全部存活粒子。
     *
     * @param cfg    特效配置（可为 null / disabled → 返回空）
     * @param timeSec 特效启用后的经过秒数
     * @param areaX/areaY/areaW/areaH 背板区域（粒子散布于其中）
     * @param seed   随机种子（固定抖动，保证稳定不闪烁）
     */
    public static List<Particle> simulate(ParticleConfig cfg, double timeSec, float areaX, float areaY, float areaW, float areaH,
                                   long seed) {
        List<Particle> out = new ArrayList<>();
        if (cfg == null || !cfg.isEnabled() || areaW <= 0 || areaH <= 0) {
            return out;
        }

        int count = cfg.getCount();
        float lifetime = Math.max(1, cfg.getLifetime()) / 1000f;          // 秒
        // Spreads count particles across one lifetime: lifetime 2000 ms and count 4 give 2 s and
        // 0.5 s. A count of zero or less still divides by 1, and the loop then adds no particles.
        float stagger = lifetime / Math.max(1, count);                    // 粒子间发射间隔

        for (int i = 0; i < count; i++) {
            // 该粒子的基础随机量（每粒子固定，保证稳定）
            float r1 = rand(seed, i, 1);
            float r2 = rand(seed, i, 2);
            float r3 = rand(seed, i, 3);
            float r4 = rand(seed, i, 4);
            float r5 = rand(seed, i, 5);

            // 当前年龄（秒）：循环取模；单次则到期剔除
            float age;
            if (cfg.isLoop()) {
                // With the numbers above, at timeSec 3.2 particle 1 has age (3.2 + 0.5) % 2 = 1.7,
                // so particles stay out of phase with each other.
                age = (float) ((timeSec + i * (double) stagger) % lifetime);
            } else {
                // Particle i is born at i·stagger: at timeSec 1.2 particle 3 has age −0.3 and is
                // skipped, and from timeSec 2 on particle 0 is gone.
                age = (float) (timeSec - i * (double) stagger);
                if (age < 0 || age >= lifetime) {
                    continue;
                }
            }

            float spawnX = areaX + r1 * areaW;
            float spawnY = areaY + r2 * areaH;

            // 喷射方向（度 → 弧度）。以屏幕坐标系为准（+y 向下；angle=90 为向下）。
            float baseAngle;
            switch (cfg.getDirection()) {
                case UP -> baseAngle = -90f;
                case DOWN -> baseAngle = 90f;
                case LEFT -> baseAngle = 180f;
                case RIGHT -> baseAngle = 0f;
                case OUTWARD -> {
                    float cx = areaX + areaW / 2f, cy = areaY + areaH / 2f;
                    // A spawn point exactly at the centre gives atan2(0, 0) = 0, which points
                    // right.
                    baseAngle = (float) Math.toDegrees(Math.atan2(spawnY - cy, spawnX - cx));
                }
                default -> baseAngle = (float) cfg.getAngle();
            }
            double angleDeg = baseAngle + (r3 * 2f - 1f) * (float) cfg.getAngleJitter();
            double rad = Math.toRadians(angleDeg);

            float speed = (float) (cfg.getSpeed() * (0.75 + 0.5 * r4)); // ±25% 速度抖动
            float vx = (float) (Math.cos(rad) * speed) + (float) cfg.getDriftX();
            float vy = (float) (Math.sin(rad) * speed);                 // screen-down 为正
            // A sizeJitter of 0.2 scales the base size by a factor in [0.8, 1.2), and the result
            // is floored at 0.5.
            float size = (float) Math.max(0.5, cfg.getSize() * (1.0 + cfg.getSizeJitter() * (r5 * 2.0 - 1.0)));

            float px = spawnX + vx * age;
            // Gravity 100 at age 2 moves the particle 0.5 · 100 · 4 = 200 units lower.
            float py = spawnY + vy * age + (float) (0.5 * cfg.getGravity() * age * age); // 重力向下

            float life01 = age / lifetime;
            float alpha = (float) (cfg.getAlpha() * envelope(life01, cfg.getFadeIn(), cfg.getFadeOut()));

            float rot = (float) (cfg.getSpin() * age);

            out.add(new Particle(px, py, size, alpha, rot));
        }
        return out;
    }

    /** 0~1 寿命进度 → 透明度包络（淡入/淡出）。 */
    public static float envelope(double life01, double fadeIn, double fadeOut) {
        // Both ends return 0, so a looping particle at age exactly 0 is invisible.
        if (life01 <= 0) {
            return 0f;
        }
        if (life01 >= 1) {
            return 0f;
        }
        // With fadeIn 0.2, progress 0.1 gives 0.5; this check runs first, so fade-in wins where
        // the two ranges overlap. With fadeOut 0.25, progress 0.9 gives 0.1 / 0.25 = 0.4.
        if (fadeIn > 0 && life01 < fadeIn) {
            return (float) (life01 / fadeIn);
        }
        if (fadeOut > 0 && life01 > 1.0 - fadeOut) {
            return (float) Math.max(0.0, (1.0 - life01) / fadeOut);
        }
        return 1f;
    }

    /** 确定性 0~1 随机（按 index+channel 派生，无缓存）。 */
    static float rand(long seed, int index, int channel) {
        // The top 24 bits of the mixed hash divided by 2^24 give a value in [0, 1); the largest is
        // 0xFFFFFF / 0x1000000, just under 1.
        long h = seed * 0x9E3779B97F4A7C15L ^ (index * 0xC2B2AE3D27D4EB4FL) ^ (channel * 0x165667B19E3779A9L);
        h ^= (h >>> 33);
        h *= 0xFF51AFD7ED558CCDL;
        h ^= (h >>> 33);
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= (h >>> 33);
        return ((h >>> 40) & 0xFFFFFFL) / (float) 0x1000000;
    }
}
