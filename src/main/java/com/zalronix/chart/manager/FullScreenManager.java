package com.zalronix.chart.manager;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Quản lý chế độ toàn màn hình cho biểu đồ
 */
public class FullScreenManager {
    /**
     * isFullScreen reflects only the chart's own full-screen mode. When the main controller
     * handles the toggle, this flag is left unchanged.
     */
    private final ChartAreaController controller;
    private boolean isFullScreen = false;
    private double originalWidth;
    private double originalHeight;
    private double originalX;
    private double originalY;

    public FullScreenManager(ChartAreaController controller) {
        this.controller = controller;
        setupKeyHandler();
    }

    /**
     * Thiết lập xử lý phím tắt F11
     */
    private void setupKeyHandler() {
        // Deferred to the JavaFX thread so the root pane can be looked up later. If it is still
        // null then, no F11 handler is installed and nothing retries.
        Platform.runLater(() -> {
            Node chartRootPane = controller.getChartRootPane();
            if (chartRootPane != null) {
                // As an event filter, it sees F11 in the capture phase. Consuming the event keeps
                // child nodes from receiving it.
                chartRootPane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.F11) {
                        toggle();
                        event.consume();
                    }
                });
            }
        });
    }

    /**
     * Chuyển đổi giữa chế độ toàn màn hình và bình thường
     */
    public void toggle() {
        // Requires a public no-argument toggleFullScreen on the main controller. If the call
        // succeeds, this class does nothing more. Any failure falls back to the chart's own mode
        // below.
        if (controller.getMainController() != null) {
            // Nếu được kết nối với controller chính, gọi phương thức của controller chính

            // Sử dụng reflection để gọi phương thức của MainController
            try {
                Object mainController = controller.getMainController();
                mainController.getClass().getMethod("toggleFullScreen").invoke(mainController);
                return;
            } catch (Exception e) {
                System.out.println("⚠️ Could not call toggleFullScreen: " + e.getMessage());
            }
        }

        // Chế độ toàn màn hình riêng của biểu đồ (cũng dùng khi gọi controller chính thất bại)
        Platform.runLater(() -> {
            // State is read and switched on the JavaFX thread, after the current event finishes.
            if (!isFullScreen) {
                enterFullScreen();
            } else {
                exitFullScreen();
            }
        });
    }

    /**
     * Vào chế độ toàn màn hình
     */
    private void enterFullScreen() {
        // Lấy scene và stage hiện tại
        Scene scene = controller.getChartRootPane().getScene();
        if (scene == null) return;

        // The root pane must be attached, and its window must be a Stage, or the cast throws.
        Stage stage = (Stage) scene.getWindow();
        if (stage == null) return;

        // Lưu kích thước và vị trí gốc
        originalWidth = stage.getWidth();
        // Bounds are captured before setFullScreen(true), so exit restores the windowed geometry
        // rather than the screen size.
        originalHeight = stage.getHeight();
        originalX = stage.getX();
        originalY = stage.getY();

        // Thiết lập chế độ toàn màn hình
        stage.setFullScreen(true);
        isFullScreen = true;
        stage.fullScreenProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean wasFull, Boolean nowFull) {
                if (!nowFull) {
                    obs.removeListener(this);
                    if (isFullScreen) {
                        exitFullScreen();
                    }
                }
            }
        });

        // Ẩn các phần tử UI không cần thiết nếu kết nối với MainController
        if (controller.getMainController() != null) {
            // The method is looked up with the exact parameter type AnchorPane. A method taking
            // another type is not found, and the failure is only logged.
            hideNonEssentialElements();
        }

        // Vẽ lại biểu đồ cho phù hợp với kích thước mới
        Platform.runLater(() -> controller.forceRedrawOnResize());

        System.out.println("✅ Entered full screen mode");
    }

    /**
     * Thoát chế độ toàn màn hình
     */
    private void exitFullScreen() {
        // Lấy scene và stage hiện tại
        Scene scene = controller.getChartRootPane().getScene();
        if (scene == null) return;

        Stage stage = (Stage) scene.getWindow();
        if (stage == null) return;

        // Thoát chế độ toàn màn hình
        isFullScreen = false;
        stage.setFullScreen(false);

        // Khôi phục kích thước và vị trí gốc
        stage.setWidth(originalWidth);
        // Exit runs only after a successful enter, so these fields hold the saved windowed bounds.
        stage.setHeight(originalHeight);
        stage.setX(originalX);
        stage.setY(originalY);

        // Hiển thị lại các phần tử UI nếu kết nối với MainController
        if (controller.getMainController() != null) {
            showAllElements();
        }

        // Vẽ lại biểu đồ
        Platform.runLater(() -> controller.forceRedrawOnResize());

        System.out.println("✅ Exited full screen mode");
    }

    /**
     * Ẩn các phần tử UI không cần thiết
     */
    private void hideNonEssentialElements() {
        if (controller.getMainController() != null) {
            // Gọi phương thức hideAllUIExceptChart của MainController
            try {
                Object mainController = controller.getMainController();
                mainController.getClass().getMethod("hideAllUIExceptChart", AnchorPane.class)
                        .invoke(mainController, controller.getChartRootPane());
            } catch (Exception e) {
                System.out.println("⚠️ Could not call hideAllUIExceptChart: " + e.getMessage());
            }
        }
    }

    /**
     * Hiển thị tất cả các phần tử UI
     */
    private void showAllElements() {
        if (controller.getMainController() != null) {
            // Gọi phương thức restoreAllUI của MainController
            try {
                Object mainController = controller.getMainController();
                mainController.getClass().getMethod("restoreAllUI").invoke(mainController);
            } catch (Exception e) {
                System.out.println("⚠️ Could not call restoreAllUI: " + e.getMessage());
            }
        }
    }

    /**
     * Kiểm tra xem có đang ở chế độ toàn màn hình
     */
    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Đặt chế độ toàn màn hình từ bên ngoài
     */
    public void enterFullScreenMode() {
        // Unlike toggle, this runs directly on the calling thread. Because it changes the Stage,
        // it must be called on the JavaFX thread.
        if (!isFullScreen) {
            enterFullScreen();
        }
    }

    /**
     * Thoát chế độ toàn màn hình từ bên ngoài
     */
    public void exitFullScreenMode() {
        if (isFullScreen) {
            exitFullScreen();
        }
    }

    /**
     * Dọn dẹp tài nguyên
     */
    public void cleanup() {
        // Restores the window only if this class itself entered full-screen mode.
        if (isFullScreen) {
            exitFullScreen();
        }
    }
}
