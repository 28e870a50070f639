package syvinor.cinematic_subtitles.config;

/** 字体来源。 */
public enum FontSource {
    /** 外部字体文件 */
    EXTERNAL,
    /** 随 mod 打包的字体 */
    BUILTIN,
    /** 游戏自带字体 */
    GAME_NATIVE
}
