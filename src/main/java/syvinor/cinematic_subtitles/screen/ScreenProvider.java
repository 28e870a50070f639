package syvinor.cinematic_subtitles.screen;

import java.util.List;

/**
 * An implementation that throws is skipped for that read by ScreenStage.activeSnapshot, and the
 * other providers still run.
 */
public interface ScreenProvider {

    /**
     * 지금 활성화된 (= 렌더 예정인) 화면 사각형 목록 반환.
     * 빈 리스트 / null 반환은 "이 provider 는 아무것도 안 그림".
     */
    List<CinemaScreen> snapshot();
}
