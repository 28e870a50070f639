#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform float Time;
uniform vec2 InSize;
uniform float Burst;
uniform float Chroma;
uniform float TearPx;
uniform float TearWindow;
uniform float Jitter;
uniform float Flicker;
uniform float Seed;
uniform float BloomStrength;
uniform float BloomRadius;
uniform float AlphaMult;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

float hash(float n) {
    return fract(sin(n) * 43758.5453);
}

void main() {
    vec2 texel = 1.0 / InSize;
    float frame = floor(Time * 30.0);

    // Tearing and jitter: during a burst, horizontal bands shift sideways.
    float band = floor(texCoord0.y / max(TearWindow, 0.01));
    float shift = (hash(band + frame + Seed) - 0.5) * 2.0 * TearPx
            + (hash(frame + Seed * 1.7) - 0.5) * 2.0 * Jitter;
    vec2 uv = texCoord0 + vec2(shift * Burst * texel.x, 0.0);

    // Chromatic split: red and blue read from either side of the capture.
    vec2 split = vec2(Chroma * texel.x, 0.0);
    vec4 base = texture(Sampler0, uv);
    vec4 red = texture(Sampler0, uv - split);
    vec4 blue = texture(Sampler0, uv + split);
    vec4 color = vec4(red.r, base.g, blue.b, max(base.a, max(red.a, blue.a)));

    // Bloom: the capture averaged on a ring of BloomRadius pixels, added on top.
    vec4 glow = vec4(0.0);
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.7853982;
        glow += texture(Sampler0, uv + vec2(cos(angle), sin(angle)) * BloomRadius * texel);
    }
    glow /= 8.0;
    color.rgb += glow.rgb * BloomStrength;
    color.a = clamp(max(color.a, glow.a * BloomStrength), 0.0, 1.0);

    // Flicker dims whole frames during a burst.
    color.a *= 1.0 - Flicker * Burst * hash(frame + Seed * 3.1);

    fragColor = vec4(color.rgb * vertexColor.rgb, color.a * AlphaMult) * ColorModulator;
}
