/*
 * A small floating box of six stacked labels shows one bar's time, open, high, low, close and
 * volume near the mouse pointer. It starts hidden, unmanaged and mouse-transparent, so it takes no
 * layout space and passes mouse events to the chart beneath. Callers fill the labels with update,
 * move the box with positionNear, and arm a two-second PauseTransition with showDelayed. When that
 * pause finishes the box becomes visible, and cancelShow or cancelAndHide stop a pending pause.
 * The parent Pane found on the first positionNear call is cached and used to keep the box inside
 * its bounds.
 */
package com.zalronix.chart.simple;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

/**
 * OHLC 변화 시 가격 정보를 표시하는 Tooltip
 *
 * <p>일정 시간 변화가 없으면 마우스 위치에 OHLC 정보를 표시합니다.</p>
 */
public class OhlcTooltip extends VBox {

    private static final double CORNER_RADIUS = 2;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    /**
     * Gap in pixels between the pointer and the box on both axes; it is also the coordinate used
     * when the box would fall off the left or top edge.
     */
    private static final double OFFSET_X = 10;
    private static final double OFFSET_Y = 10;

    private final Label timeLabel;
    private final Label openLabel;
    private final Label highLabel;
    private final Label lowLabel;
    private final Label closeLabel;
    private final Label volumeLabel;

    /**
     * Pause whose completion makes the box visible; showDelayed restarts it and both cancel
     * methods stop it.
     */
    private PauseTransition hideTimer;
    /**
     * Cached by positionNear the first time the box sits in a Pane, and kept from then on.
     */
    private Pane parentPane;
    private int digits = 5;

    /**
     * Negative values are ignored, so the previous count (5 at start) stays; update reads the
     * count each time it formats prices.
     */
    public void setDigits(int digits) {
        if (digits >= 0) this.digits = digits;
    }

    /** OHLC 기본 색상 */
	private static final Color BACKGROUND_COLOR = Color.WHITE;
	private static final Color BORDER_COLOR = Color.rgb(160,160,160);
	private static final Color TEXT_COLOR = Color.BLACK;

    public OhlcTooltip() {
        super(3);

        // 스타일 설정
        setBackground(new Background(new BackgroundFill(
                BACKGROUND_COLOR, new CornerRadii(CORNER_RADIUS), Insets.EMPTY)));
        setBorder(new Border(new BorderStroke(
                BORDER_COLOR, BorderStrokeStyle.SOLID, new CornerRadii(CORNER_RADIUS), new BorderWidths(1))));
        setPadding(new Insets(6, 10, 6, 10));

        // 라벨 생성
        timeLabel = createLabel("");
        openLabel = createLabel("");
        highLabel = createLabel("");
        lowLabel = createLabel("");
        closeLabel = createLabel("");
        volumeLabel = createLabel("");

        getChildren().addAll(
            timeLabel, openLabel, highLabel, lowLabel, closeLabel, volumeLabel
        );

        // Starting hidden and unmanaged keeps the parent from reserving space for the box, and
        // mouse transparency lets pointer events reach the chart.
        setVisible(false);
        setManaged(false);
        setMouseTransparent(true);

        // 2초 후 표시 타이머
        hideTimer = new PauseTransition(Duration.seconds(2));
        hideTimer.setOnFinished(e -> show());
    }

	/**
	 * OHLC 정보 업데이트
	 * @param time 시간
	 * @param open 시가
	 * @param high 고가
	 * @param low 저가
	 * @param close 종가
	 * @param volume 거래량
	 */
	public void update(LocalDateTime time, double open, double high, double low, double close, long volume) {
		// time must not be null, since it is formatted directly.
		timeLabel.setText(time.format(TIME_FORMAT));
		// The pattern is rebuilt on every call from digits, e.g. digits 2 gives "%.2f" and an open
		// of 1.23456 shows as "Open: 1.23".
		String pattern = "%." + digits + "f";
		openLabel.setText("Open: " + String.format(pattern, open));
		highLabel.setText("High: " + String.format(pattern, high));
		lowLabel.setText("Low: " + String.format(pattern, low));
		closeLabel.setText("Close: " + String.format(pattern, close));
		volumeLabel.setText(String.format("Volume: %d", volume));
	}

    /**
     * OHLC 정보 업데이트 (볼륨 없음)
     */
    public void updateOhlc(LocalDateTime time, double open, double high, double low, double close) {
        // Volume is passed as 0, so the volume line reads "Volume: 0" rather than disappearing.
        update(time, open, high, low, close, 0);
    }

    /**
     * 2초 후 표시 - 표시 중이 아닐 때만 타이머 시작
     */
    public void showDelayed() {
        // The pause only starts while the box is hidden; playFromStart restarts it from zero, so
        // repeated calls push the reveal to two seconds after the latest call.
        if (!isVisible()) {
            hideTimer.playFromStart();
        }
    }

    /**
     * 타이머 취소
     */
    public void cancelShow() {
        hideTimer.stop();
    }

    /**
     * 타이머 취소 후 숨김
     */
    public void cancelAndHide() {
        hideTimer.stop();
        hide();
    }

	/**
	 * 마우스 위치 근처에 배치
	 * @param mouseX 마우스 X 좌표
	 * @param mouseY 마우스 Y 좌표
	 */
	public void positionNear(double mouseX, double mouseY) {
		if (parentPane == null && getParent() instanceof Pane) {
			parentPane = (Pane) getParent();
		}

		if (parentPane == null) {
			setLayoutX(mouseX + OFFSET_X);
			setLayoutY(mouseY + OFFSET_Y);
			return;
		}

		// Applying CSS and laying out first makes getWidth and getHeight match the current label
		// text; before any layout they are 0, which the 150 by 100 fallback covers.
		applyCss();
		layout();

		double tooltipWidth = getWidth();
		double tooltipHeight = getHeight();
		if (tooltipWidth == 0) tooltipWidth = 150;
		if (tooltipHeight == 0) tooltipHeight = 100;

		double parentWidth = parentPane.getWidth();
		double parentHeight = parentPane.getHeight();

		double offsetX = OFFSET_X;
		double offsetY = OFFSET_Y;

		double targetX = mouseX + offsetX;
		double targetY = mouseY + offsetY;

		// Flips the box to the left of the pointer when it would overflow the right edge, e.g.
		// parent width 800, box 150, mouse x 700: 710 + 150 > 800, so x becomes 700 - 150 - 10 =
		// 540.
		if (targetX + tooltipWidth > parentWidth) {
			targetX = mouseX - tooltipWidth - offsetX;
		}

		if (targetY + tooltipHeight > parentHeight) {
			targetY = mouseY - tooltipHeight - offsetY;
		}

		// If flipping pushed the box past the left or top edge, it is pinned at the offset
		// instead, which can place it over the pointer.
		if (targetX < 0) targetX = offsetX;
		if (targetY < 0) targetY = offsetY;

		setLayoutX(targetX);
		setLayoutY(targetY);
	}

    private Label createLabel(String text) {
        Label label = new Label(text);
        label.setTextFill(TEXT_COLOR);
        label.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
        return label;
    }

    /**
     * Visible and managed are set together so the box both appears and takes part in layout; hide
     * reverses both.
     */
    private void show() {
        setVisible(true);
        setManaged(true);
    }

    private void hide() {
        setVisible(false);
        setManaged(false);
    }
}
