package com.zalronix.chart.manager;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * ChartStyleManager - مدیریت استایل و ظاهر چارت
 * 
 * این کلاس مسئول مدیریت کامل استایل، رنگ‌ها و ظاهر چارت است.
 * تمام رنگ‌های چارت در این کلاس متمرکز شده‌اند.
 * 
 * وظایف اصلی:
 * - مدیریت تمام رنگ‌های چارت (کندل، خطوط، پس‌زمینه، محورها)
 * - پشتیبانی از تم‌های مختلف (تیره/روشن)
 * - تغییر رنگ‌ها به صورت پویا
 * - پشتیبانی از رنگ‌های سفارشی
 * - اعلان تغییرات رنگ به سایر بخش‌ها
 * 
 * ساختار:
 * - فقط تعریف رنگ‌ها (بدون منطق رسم)
 * - متدهای getter و setter برای دسترسی به رنگ‌ها
 * - پشتیبانی از Observer برای تغییرات رنگ
 * - پیش‌تنظیمات برای تم‌های مختلف
 * 
 */
public class ChartStyleManager {
	
	// ========================================
	// Enum برای انواع تم
	// ========================================
	
	public enum Theme {
		DARK,
		LIGHT,
		/**
		 * Every setter moves the manager to CUSTOM. Applying CUSTOM never changes a colour.
		 */
		CUSTOM
	}
	
	// ========================================
	// رنگ‌های پایه
	// ========================================
	
	// پس‌زمینه کلی
	private Color backgroundColor;
	/**
	 * These two colours have no setter, so only applyTheme with DARK or LIGHT changes them.
	 */
	private Color chartBackgroundColor;
	private Color axisBackgroundColor;
	
	// ========================================
	// رنگ‌های کندل
	// ========================================
	
	private Color bullCandleColor;        // کندل صعودی (سبز)
	private Color bearCandleColor;        // کندل نزولی (قرمز)
	private Color wickColor;              // رنگ سایه کندل
	private Color candleBorderColor;      // رنگ حاشیه کندل
	
	// ========================================
	// رنگ‌های حجم
	// ========================================
	
	private Color bullVolumeColor;        // حجم صعودی
	private Color bearVolumeColor;        // حجم نزولی
	private Color neutralVolumeColor;     // حجم خنثی
	
	// ========================================
	// رنگ‌های شبکه و محور
	// ========================================
	
	private Color gridColor;              // خطوط شبکه
	private Color axisTextColor;          // متن محورها
	private Color axisLabelBackgroundColor; // پس‌زمینه برچسب محور
	
	// ========================================
	// رنگ‌های خطوط قیمت
	// ========================================
	
	private Color bidLineColor;           // خط Bid
	private Color askLineColor;           // خط Ask
	private Color currentPriceLineColor;  // خط قیمت فعلی
	
	// ========================================
	// رنگ‌های Crosshair
	// ========================================
	
	private Color crosshairLineColor;     // خطوط Crosshair
	private Color crosshairLabelBackgroundColor; // پس‌زمینه برچسب Crosshair
	private Color crosshairLabelTextColor; // متن برچسب Crosshair
	
	// ========================================
	// رنگ‌های Info Box
	// ========================================
	
	private Color infoBoxBackgroundColor; // پس‌زمینه Info Box
	private Color infoBoxTextColor;       // متن Info Box
	private Color infoBoxBorderColor;     // حاشیه Info Box
	
	// ========================================
	// رنگ‌های ابزارهای رسم
	// ========================================
	
	private Color trendLineColor;         // خط روند
	private Color horizontalLineColor;    // خط افقی
	private Color verticalLineColor;      // خط عمودی
	private Color fibonacciLineColor;     // خطوط فیبوناچی
	
	// ========================================
	// وضعیت تم
	// ========================================
	
	private Theme currentTheme = Theme.DARK;
	
	// ========================================
	// Observer Pattern
	// ========================================
	
	private final Map<String, StyleChangeListener> listeners = new HashMap<>();
	
	/**
	 * Interface برای لیسنرهای تغییر استایل
	 */
	@FunctionalInterface
	public interface StyleChangeListener {
		/**
		 * This is called synchronously after each change, with the manager already updated. Any
		 * exception it throws is caught and logged by the manager.
		 */
		void onStyleChanged(ChartStyleManager styleManager);
	}
	
	// ========================================
	// Constructor
	// ========================================
	
	/**
	 * Constructor - ایجاد ChartStyleManager با تم پیش‌فرض
	 */
	public ChartStyleManager() {
		// اعمال تم پیش‌فرض (تیره)
		applyDarkTheme();
		
		// Dark colours were set directly above rather than through applyTheme, so no notification
		// is sent. No listener can be registered at this point anyway, and currentTheme already
		// starts as DARK.
		System.out.println("✅ ChartStyleManager created with Dark theme");
	}
	
	// ========================================
	// مدیریت تم‌ها
	// ========================================
	
	/**
	 * اعمال تم
	 * 
	 * @param theme تم مورد نظر
	 */
	public void applyTheme(Theme theme) {
		// The theme must not be null, because switching on a null enum throws
		// NullPointerException. currentTheme is assigned before the colours change, so listeners
		// see the new theme.
		this.currentTheme = theme;
		
		// DARK and LIGHT overwrite every colour field, so any colour set earlier through a setter
		// is lost.
		switch (theme) {
		case DARK:
			applyDarkTheme();
			break;
		case LIGHT:
			applyLightTheme();
			break;
		// CUSTOM keeps the current colours as they are, yet listeners are still notified below.
		case CUSTOM:
			// تم سفارشی - نیازی به تغییر نیست
			break;
		}
		
		// اعلان تغییر
		notifyStyleChange();
		
		// This prints only after every listener has run.
		System.out.println("✅ Applied theme: " + theme);
	}
	
	/**
	 * اعمال تم تیره
	 */
	private void applyDarkTheme() {
		// پس‌زمینه
		backgroundColor = Color.rgb(28, 28, 30);
		chartBackgroundColor = Color.rgb(30, 30, 32);
		axisBackgroundColor = Color.rgb(44, 44, 46);
		
		// کندل‌ها
		bullCandleColor = Color.rgb(76, 175, 80);      // سبز
		bearCandleColor = Color.rgb(244, 67, 54);      // قرمز
		wickColor = Color.rgb(200, 200, 200);          // خاکستری روشن
		candleBorderColor = Color.rgb(220, 220, 220);
		
		// حجم
		bullVolumeColor = Color.rgb(76, 175, 80, 0.3);
		bearVolumeColor = Color.rgb(244, 67, 54, 0.3);
		neutralVolumeColor = Color.rgb(100, 100, 102, 0.3);
		
		// شبکه و محور
		gridColor = Color.rgb(60, 60, 62, 0.5);
		axisTextColor = Color.rgb(200, 200, 200);
		axisLabelBackgroundColor = Color.rgb(44, 44, 46);
		
		// خطوط قیمت
		bidLineColor = Color.rgb(244, 67, 54);         // قرمز
		askLineColor = Color.rgb(33, 150, 243);        // آبی
		currentPriceLineColor = Color.rgb(255, 193, 7); // زرد
		
		// Crosshair
		crosshairLineColor = Color.rgb(149, 165, 166, 0.8);
		crosshairLabelBackgroundColor = Color.rgb(44, 44, 46);
		crosshairLabelTextColor = Color.WHITE;
		
		// Info Box
		infoBoxBackgroundColor = Color.rgb(44, 44, 46, 0.9);
		infoBoxTextColor = Color.WHITE;
		infoBoxBorderColor = Color.rgb(60, 60, 62);
		
		// ابزارهای رسم
		trendLineColor = Color.rgb(255, 235, 59);      // زرد
		horizontalLineColor = Color.rgb(0, 188, 212);  // فیروزه‌ای
		verticalLineColor = Color.rgb(233, 30, 99);    // صورتی
		fibonacciLineColor = Color.rgb(156, 39, 176);  // بنفش
	}
	
	/**
	 * اعمال تم روشن
	 */
	private void applyLightTheme() {
		// پس‌زمینه
		backgroundColor = Color.rgb(255, 255, 255);
		chartBackgroundColor = Color.rgb(250, 250, 250);
		axisBackgroundColor = Color.rgb(240, 240, 240);
		
		// کندل‌ها
		bullCandleColor = Color.rgb(34, 139, 34);      // سبز تیره
		bearCandleColor = Color.rgb(220, 20, 60);      // قرمز تیره
		wickColor = Color.rgb(100, 100, 100);          // خاکستری تیره
		candleBorderColor = Color.rgb(80, 80, 80);
		
		// حجم
		bullVolumeColor = Color.rgb(34, 139, 34, 0.3);
		bearVolumeColor = Color.rgb(220, 20, 60, 0.3);
		neutralVolumeColor = Color.rgb(150, 150, 150, 0.3);
		
		// شبکه و محور
		gridColor = Color.rgb(200, 200, 200, 0.5);
		axisTextColor = Color.rgb(60, 60, 60);
		axisLabelBackgroundColor = Color.rgb(240, 240, 240);
		
		// خطوط قیمت
		bidLineColor = Color.rgb(220, 20, 60);         // قرمز
		askLineColor = Color.rgb(30, 144, 255);        // آبی
		currentPriceLineColor = Color.rgb(255, 165, 0); // نارنجی
		
		// Crosshair
		crosshairLineColor = Color.rgb(100, 100, 100, 0.8);
		crosshairLabelBackgroundColor = Color.rgb(240, 240, 240);
		crosshairLabelTextColor = Color.BLACK;
		
		// Info Box
		infoBoxBackgroundColor = Color.rgb(240, 240, 240, 0.9);
		infoBoxTextColor = Color.BLACK;
		infoBoxBorderColor = Color.rgb(200, 200, 200);
		
		// ابزارهای رسم
		trendLineColor = Color.rgb(255, 215, 0);       // زرد طلایی
		horizontalLineColor = Color.rgb(0, 150, 136);  // فیروزه‌ای
		verticalLineColor = Color.rgb(216, 27, 96);    // صورتی
		fibonacciLineColor = Color.rgb(142, 36, 170);  // بنفش
	}
	
	// ========================================
	// Getters - دسترسی به رنگ‌ها
	// ========================================
	
	// پس‌زمینه
	public Color getBackgroundColor() { return backgroundColor; }
	public Color getChartBackgroundColor() { return chartBackgroundColor; }
	public Color getAxisBackgroundColor() { return axisBackgroundColor; }
	
	// کندل‌ها
	public Color getBullCandleColor() { return bullCandleColor; }
	public Color getBearCandleColor() { return bearCandleColor; }
	public Color getWickColor() { return wickColor; }
	public Color getCandleBorderColor() { return candleBorderColor; }
	
	// حجم
	public Color getBullVolumeColor() { return bullVolumeColor; }
	public Color getBearVolumeColor() { return bearVolumeColor; }
	public Color getNeutralVolumeColor() { return neutralVolumeColor; }
	
	// شبکه و محور
	public Color getGridColor() { return gridColor; }
	public Color getAxisTextColor() { return axisTextColor; }
	public Color getAxisLabelBackgroundColor() { return axisLabelBackgroundColor; }
	
	// خطوط قیمت
	public Color getBidLineColor() { return bidLineColor; }
	public Color getAskLineColor() { return askLineColor; }
	public Color getCurrentPriceLineColor() { return currentPriceLineColor; }
	
	// Crosshair
	public Color getCrosshairLineColor() { return crosshairLineColor; }
	public Color getCrosshairLabelBackgroundColor() { return crosshairLabelBackgroundColor; }
	public Color getCrosshairLabelTextColor() { return crosshairLabelTextColor; }
	
	// Info Box
	public Color getInfoBoxBackgroundColor() { return infoBoxBackgroundColor; }
	public Color getInfoBoxTextColor() { return infoBoxTextColor; }
	public Color getInfoBoxBorderColor() { return infoBoxBorderColor; }
	
	// ابزارهای رسم
	public Color getTrendLineColor() { return trendLineColor; }
	public Color getHorizontalLineColor() { return horizontalLineColor; }
	public Color getVerticalLineColor() { return verticalLineColor; }
	public Color getFibonacciLineColor() { return fibonacciLineColor; }
	
	// ========================================
	// Setters - تغییر رنگ‌ها
	// ========================================
	
	/**
	 * تنظیم رنگ کندل صعودی
	 */
	public void setBullCandleColor(Color color) {
		// A null colour is ignored: the theme stays the same and no listener is called. Any
		// non-null colour switches the theme to CUSTOM and notifies listeners, even when it equals
		// the current colour.
		if (color != null) {
			this.bullCandleColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}
	
	/**
	 * تنظیم رنگ کندل نزولی
	 */
	public void setBearCandleColor(Color color) {
		if (color != null) {
			this.bearCandleColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}
	
	/**
	 * تنظیم رنگ شبکه
	 */
	public void setGridColor(Color color) {
		if (color != null) {
			this.gridColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}
	
	/**
	 * تنظیم رنگ پس‌زمینه
	 */
	public void setBackgroundColor(Color color) {
		if (color != null) {
			this.backgroundColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}
	
	/**
	 * دریافت رنگ کندل صعودی (alias برای getBullCandleColor)
	 */
	public Color getBullishColor() {
		// This reads the same field as getBullCandleColor.
		return bullCandleColor;
	}
	
	/**
	 * تنظیم رنگ کندل صعودی (alias)
	 */
	public void setBullishColor(Color color) {
		// This goes through setBullCandleColor, so the null check, the switch to CUSTOM and the
		// notification all apply here too.
		setBullCandleColor(color);
	}
	
	/**
	 * دریافت رنگ کندل نزولی (alias برای getBearCandleColor)
	 */
	public Color getBearishColor() {
		return bearCandleColor;
	}
	
	/**
	 * تنظیم رنگ کندل نزولی (alias)
	 */
	public void setBearishColor(Color color) {
		setBearCandleColor(color);
	}
	
	// ========================================
	// Observer Pattern
	// ========================================
	
	/**
	 * افزودن لیسنر
	 * 
	 * @param key کلید لیسنر
	 * @param listener لیسنر
	 */
	public void addListener(String key, StyleChangeListener listener) {
		if (key != null && listener != null) {
			// A second listener under the same key replaces the first. A null key or null listener
			// is dropped without notice.
			listeners.put(key, listener);
		}
	}
	
	/**
	 * حذف لیسنر
	 * 
	 * @param key کلید لیسنر
	 */
	public void removeListener(String key) {
		// Removing a key that was never added, or a null key, does nothing.
		listeners.remove(key);
	}
	
	/**
	 * اعلان تغییر استایل
	 */
	private void notifyStyleChange() {
		// Listeners run one after another on the caller's thread, in HashMap order, which is not
		// defined. An exception from one listener is logged and the rest still run. A listener
		// must not add or remove listeners from inside onStyleChanged, because the HashMap
		// iterator would then throw outside the try block.
		for (StyleChangeListener listener : listeners.values()) {
			try {
				listener.onStyleChanged(this);
			} catch (Exception e) {
				// getMessage() can be null, so this log line may end in "null".
				System.err.println("⚠️ Error notifying style listener: " + e.getMessage());
			}
		}
	}
	
	// ========================================
	// Utility Methods
	// ========================================
	
	/**
	 * دریافت تم فعلی
	 */
	public Theme getCurrentTheme() {
		return currentTheme;
	}
	
	/**
	 * بررسی تم تیره
	 */
	public boolean isDarkTheme() {
		// This is false after any setter has run, even if every other colour still comes from the
		// dark theme.
		return currentTheme == Theme.DARK;
	}
	
	/**
	 * بررسی تم روشن
	 */
	public boolean isLightTheme() {
		return currentTheme == Theme.LIGHT;
	}
	
	/**
	 * بررسی تم سفارشی
	 */
	public boolean isCustomTheme() {
		return currentTheme == Theme.CUSTOM;
	}
	
	/**
	 * تبدیل رنگ به فرمت Hex
	 */
	public static String colorToHex(Color color) {
		// Null gives the same text as opaque black, so the two cannot be told apart from the
		// result.
		if (color == null) return "#000000";
		
		// Alpha is dropped and the casts truncate rather than round. For example, a red of 0.5
		// gives 127, printed as "7F". The volume colours (opacity 0.3) and the grid colour
		// (opacity 0.5) therefore print as if they were opaque.
		return String.format("#%02X%02X%02X",
				(int) (color.getRed() * 255),
				(int) (color.getGreen() * 255),
				(int) (color.getBlue() * 255));
	}
	
	/**
	 * تبدیل Hex به رنگ
	 */
	public static Color hexToColor(String hex) {
		// Any exception Color.web throws for input it cannot parse is swallowed, and BLACK is
		// returned in its place.
		try {
			return Color.web(hex);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}
	
	/**
	 * چاپ اطلاعات Style
	 */
	public void printStyle() {
		System.out.println("═══════════════════════════════════════════════════");
		System.out.println("🎨 ChartStyleManager - Current Style");
		System.out.println("═══════════════════════════════════════════════════");
		System.out.println("Theme: " + currentTheme);
		System.out.println("Bull Candle: " + colorToHex(bullCandleColor));
		System.out.println("Bear Candle: " + colorToHex(bearCandleColor));
		System.out.println("Background: " + colorToHex(backgroundColor));
		System.out.println("Grid: " + colorToHex(gridColor));
		System.out.println("═══════════════════════════════════════════════════");
	}
	
	/**
	 * تنظیم رنگ متن (foreground)
	 */
	public void setForegroundColor(Color color) {
		if (color != null) {
			// Only axisTextColor changes, and no other text colour is affected.
			this.axisTextColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}
	
	/**
	 * تنظیم رنگ سایه کندل
	 */
	public void setWickColor(Color color) {
		if (color != null) {
			this.wickColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}
	
	/**
	 * One colour for all volume bars, rising, falling and neutral.
	 */
	public void setVolumeColor(Color color) {
		if (color != null) {
			this.bullVolumeColor = color;
			this.bearVolumeColor = color;
			this.neutralVolumeColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}

	/**
	 * تنظیم رنگ حجم خنثی
	 */
	public void setNeutralVolumeColor(Color color) {
		if (color != null) {
			this.neutralVolumeColor = color;
			this.currentTheme = Theme.CUSTOM;
			notifyStyleChange();
		}
	}
}
