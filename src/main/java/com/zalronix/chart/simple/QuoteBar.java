/*
 * A single horizontal row shows a bar's time, the open, high, low and close values with letter
 * labels, the volume and a free-text info line. setQuote, setSymbol, setInfo and clear post their
 * changes through Platform.runLater, so they take effect later on the JavaFX thread, in call
 * order. Price text uses a decimal pattern from formatPattern: either a fixed digit count set by
 * setDigits or one chosen from the size of the close price. Each quote recolors the close value by
 * comparing it with the open. The style setters rewrite inline CSS on the row or on the open value
 * label.
 */
package com.zalronix.chart.simple;

import com.zalronix.ui.UiTranslator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Chart용 QuoteBar 컴포넌트
 *
 * <p>캔들의 OHLC 정보를 표시합니다.</p>
 */
public class QuoteBar extends HBox {

	private Label timeLabel;
	private Label openLabel;
	private Label highLabel;
	private Label lowLabel;
	private Label closeLabel;
	private Label openValueLabel;
	private Label highValueLabel;
	private Label lowValueLabel;
	private Label closeValueLabel;
	private Label volumeLabel;
	private Label volumeValueLabel;
	private Label infoLabel;

	/**
	 * Symbol from the last setQuote or setSymbol; it is written on the JavaFX thread and returned
	 * as is by getSymbol.
	 */
	private String currentSymbol = "";
	private double lastClose = 0.0;

	private static final DateTimeFormatter TIME_FORMAT =
			DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

	/** 라벨 색상 */
	private static final String LABEL_COLOR = "#666666";
	/** 값 색상 */
	private static final String VALUE_COLOR = "#333333";
	/** 상승 색상 */
	private static final String UP_COLOR = "#26A69A";
	/** 하락 색상 */
	private static final String DOWN_COLOR = "#EF5350";
	/** 배경 색상 */
	private static final String BACKGROUND_RGBA = "rgba(255, 255, 255, 0.9)";

	/**
	 * 기본 생성자
	 */
	public QuoteBar() {
		initLayout();
	}

	private void initLayout() {
		setSpacing(4);
		setAlignment(Pos.CENTER_LEFT);
		setPadding(new Insets(0, 0, 0, 0));
		setStyle("-fx-background-color: transparent;" +
				"-fx-border-width: 0;" +
				"-fx-font-family: 'Segoe UI', Arial, sans-serif;");

		timeLabel = createLabel("", LABEL_COLOR, false);
		// The time label drops its createLabel style for the value color, plus right padding that
		// separates it from the prices.
		timeLabel.setStyle("-fx-text-fill: " + VALUE_COLOR + ";" +
				"-fx-font-size: 11px;" +
				"-fx-font-weight: normal;" +
				"-fx-padding: 0 8 0 0;");

		openLabel = createLabel("O:", LABEL_COLOR, false);
		openValueLabel = createLabel("0.00000", VALUE_COLOR, false);

		highLabel = createLabel("H:", LABEL_COLOR, false);
		// High and low values get fixed up and down colors at creation, and setQuote never changes
		// them.
		highValueLabel = createLabel("0.00000", UP_COLOR, false);

		lowLabel = createLabel("L:", LABEL_COLOR, false);
		lowValueLabel = createLabel("0.00000", DOWN_COLOR, false);

		closeLabel = createLabel("C:", LABEL_COLOR, false);
		closeValueLabel = createLabel("0.00000", VALUE_COLOR, false);

		volumeLabel = createLabel("V:", LABEL_COLOR, false);
		volumeValueLabel = createLabel("0", VALUE_COLOR, false);

		// 추가 정보 라벨
		infoLabel = createLabel("", LABEL_COLOR, false);
		UiTranslator.markSkip(infoLabel);
		infoLabel.setStyle("-fx-text-fill: " + LABEL_COLOR + ";" +
			"-fx-font-size: 10px;" +
			"-fx-font-weight: normal;" +
			"-fx-padding: 0 0 0 12;");

		// Child order sets the display order: time, then each letter label followed by its value,
		// then volume, with the info text last.
		getChildren().addAll(
				timeLabel,
				openLabel, openValueLabel,
				highLabel, highValueLabel,
				lowLabel, lowValueLabel,
				closeLabel, closeValueLabel,
				volumeLabel, volumeValueLabel,
				infoLabel
		);
	}

	private Label createLabel(String text, String color, boolean bold) {
		Label label = new Label(text);
		label.setStyle("-fx-text-fill: " + color + ";" +
				"-fx-font-size: 11px;" +
				"-fx-font-weight: " + (bold ? "bold" : "normal") + ";");
		return label;
	}

	/**
	 * 가격 업데이트 (OHLC만)
	 */
	public void updatePrices(String symbol, double open, double high, double low, double close) {
		// Passes a null time and a volume of -1, which setQuote treats as leaving the time and
		// volume labels unchanged.
		setQuote(symbol, null, open, high, low, close, -1);
	}

	/**
	 * 전체 QuoteBar 데이터 설정
	 *
	 * @param symbol 심볼명
	 * @param time 시간
	 * @param open 시가
	 * @param high 고가
	 * @param low 저가
	 * @param close 종가
	 * @param volume 거래량
	 */
	public void setQuote(String symbol, LocalDateTime time, double open, double high, double low, double close, long volume) {
		Platform.runLater(() -> {
			this.currentSymbol = symbol;

			// One pattern, chosen from the close, formats all four prices, so open, high, low and
			// close always show the same number of decimals.
			String pattern = formatPattern(close);

			if (time != null && timeLabel != null) {
				timeLabel.setText(TIME_FORMAT.format(time));
			}

			openValueLabel.setText(String.format(pattern, open));
			highValueLabel.setText(String.format(pattern, high));
			lowValueLabel.setText(String.format(pattern, low));
			closeValueLabel.setText(String.format(pattern, close));

			if (volume >= 0 && volumeValueLabel != null) {
				volumeValueLabel.setText(String.valueOf(volume));
			}

			// 종가 색상 (시가 대비)
			if (close >= open) {
				closeValueLabel.setStyle("-fx-text-fill: " + UP_COLOR + ";" +
						"-fx-font-size: 11px;" +
						"-fx-font-weight: normal;");
			} else {
				closeValueLabel.setStyle("-fx-text-fill: " + DOWN_COLOR + ";" +
						"-fx-font-size: 11px;" +
						"-fx-font-weight: normal;");
			}

			lastClose = close;
		});
	}

	/**
	 * 심볼만 업데이트
	 */
	public void setSymbol(String symbol) {
		Platform.runLater(() -> currentSymbol = symbol);
	}

	/** 소수점 자릿수 (-1이면 자동 판단) */
	private int digits = -1;

	/** 소수점 자릿수 설정 */
	public void setDigits(int digits) {
		this.digits = digits;
	}

	/**
	 * 가격 표시 포맷 결정
	 * digits가 설정되어 있으면 그 값 사용, 아니면 가격 크기로 판단
	 */
	private String formatPattern(double price) {
		if (digits >= 0) {
			return "%." + digits + "f";
		}
		// Thresholds on the close price, e.g. 1234.5 gives "%.2f" and shows "1234.50", 12.3 gives
		// "%.4f", and 0.5 or any negative price gives "%.5f".
		if (price >= 1000) {
			return "%.2f";
		} else if (price >= 100) {
			return "%.3f";
		} else if (price >= 1) {
			return "%.4f";
		} else {
			return "%.5f";
		}
	}

	/**
	 * 추가 정보 라벨 설정
	 * @param text 표시할 텍스트
	 */
	public void setInfo(String text) {
		Platform.runLater(() -> {
			if (infoLabel != null) {
				// Null text is shown as empty.
				infoLabel.setText(text != null ? text : "");
			}
		});
	}

	public String getSymbol() {
		return currentSymbol;
	}

	/**
	 * Visible and managed change together so a hidden bar gives up its space in the layout.
	 */
	public void show() {
		setVisible(true);
		setManaged(true);
	}

	public void hide() {
		setVisible(false);
		setManaged(false);
	}

	public boolean isShowing() {
		return isVisible();
	}

	/**
	 * Resets only the text: the close value keeps its last up or down color, and the info text and
	 * symbol stay as they were.
	 */
	public void clear() {
		Platform.runLater(() -> {
			if (timeLabel != null) {
				timeLabel.setText("");
			}
			openValueLabel.setText("0.00000");
			highValueLabel.setText("0.00000");
			lowValueLabel.setText("0.00000");
			closeValueLabel.setText("0.00000");
			if (volumeValueLabel != null) {
				volumeValueLabel.setText("0");
			}
		});
	}

	public void setBackgroundColor(Color color) {
		// Channels are scaled to 0 to 255 by truncation, e.g. a red of 0.5 becomes 127.
		// Locale.ROOT keeps a dot as the decimal separator in the opacity, so the CSS parses in
		// any locale.
		String rgba = String.format(java.util.Locale.ROOT, "rgba(%d, %d, %d, %.2f)",
				(int)(color.getRed() * 255),
				(int)(color.getGreen() * 255),
				(int)(color.getBlue() * 255),
				color.getOpacity());
		// Replaces the whole row style, so this also adds a one-pixel bottom border and sets the
		// font family again.
		setStyle("-fx-background-color: " + rgba + ";" +
				"-fx-border-color: #E0E0E0;" +
				"-fx-border-width: 0 0 1 0;" +
				"-fx-font-family: 'Segoe UI', Arial, sans-serif;");
	}

	public void setTextColor(Color color) {
		String hex = toHexString(color);
		// Only the open value label is restyled, and its new style leaves out the font weight set
		// at creation.
		openValueLabel.setStyle("-fx-text-fill: " + hex + "; -fx-font-size: 11px;");
	}

	private String toHexString(Color color) {
		// Each channel is truncated to 0 to 255 and written as two uppercase hex digits; opacity
		// is dropped.
		return String.format("#%02X%02X%02X",
				(int)(color.getRed() * 255),
				(int)(color.getGreen() * 255),
				(int)(color.getBlue() * 255));
	}
}
