/*
 * Starts the JavaFX trading terminal. main runs an integrity check unless the bstrader.dev system
 * property is set, claims the instance lock, logs the instance identity, and then launches JavaFX,
 * which calls start on the application thread. start picks a window title and icon from
 * ServerConfig and BrokerConfig, loads Main.fxml, and hands the stage and host services to its
 * controller. It then registers the platform, shows the maximized window and runs an update check.
 * On Windows, taskbar identity and icons are set through a helper class loaded by reflection, and
 * failures in branding, icons, helper calls and the update check are logged and startup continues.
 */
package com.zalronix;

import com.zalronix.broker.BrokerConfig;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.controller.MainController;
import com.zalronix.integrity.IntegrityChecker;
import com.zalronix.instance.InstanceProfile;
import com.zalronix.instance.PlatformManager;
import com.zalronix.instance.StartupLog;
import com.zalronix.instance.WindowPlacement;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.update.AutoUpdater;

import java.lang.reflect.InvocationTargetException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class MainApp extends Application {

    /** Windows AppUserModelID for this platform instance. */
    private static final String APP_USER_MODEL_ID = "BSTrader.TradingPlatform." + InstanceProfile.getInstanceKey();

    /** Default window title; replaced with the broker title in start(). */
    private String windowTitle = "B.S. Trader Platform";

    @Override
    public void start(Stage primaryStage) {
        // Print stack traces of exceptions that escape background threads.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
        });

        try {
            System.out.println("🚀 Starting B.S. Trader Platform...");
            System.out.println(PlatformPaths.getPlatformInfo());

            // ═════════════════════════════════════════════════════════
            // Windows integration: log package identity + set AppID
            // ═════════════════════════════════════════════════════════
            if (PlatformPaths.IS_WINDOWS) {
                // Empty type and argument arrays select the no-argument form of the helper method.
                invokeWindowsHelper("logPackageIdentity", new Class<?>[0], new Object[0]);

                // Only the main instance of a packaged install keeps the package identity. Named
                // instances and unpackaged runs set their own ID, which is what Windows uses to
                // group taskbar windows.
                if (InstanceProfile.isMsixPackaged() && InstanceProfile.isMainInstance()) {
                    // MSIX main platform keeps the AppID given by the package.
                    StartupLog.log("STEP 0: main platform in MSIX package - keeping the package AppUserModelID");
                } else {
                    invokeWindowsHelper("setAppUserModelID", new Class<?>[]{String.class},
                            new Object[]{APP_USER_MODEL_ID});
                }
            }

            // 1) Determine broker identity for window title + fallback icon
            String title = "B.S. Trader Platform";
            // Both values keep these generic defaults unless ServerConfig reports an override. For
            // example, a broker name of Alpha gives the title Alpha Terminal, while a null or
            // empty name keeps the generic title.
            String iconPath = "/branding/app-icon.png";

            try {
                ServerConfig serverConfig = ServerConfig.getInstance();
                if (serverConfig.isUsingOverride()) {
                    String brokerName = serverConfig.getBrokerName();
                    if (brokerName != null && !brokerName.isEmpty()) {
                        title = brokerName + " Terminal";
                    }

                    // Use the broker toolbar logo as icon if it exists on the classpath.
                    try {
                        BrokerConfig bc = BrokerConfig.getInstance();
                        String logoToolbar = bc.getLogoToolbarPath();
                        if (logoToolbar != null && !logoToolbar.isEmpty()) {
                            // A leading slash makes Class.getResourceAsStream resolve from the
                            // classpath root; without it the path resolves relative to this
                            // class's package. So branding/logo-toolbar.png becomes
                            // /branding/logo-toolbar.png.
                            String logoPath = logoToolbar.startsWith("/")
                                    ? logoToolbar
                                    : "/" + logoToolbar;
                            // The stream is opened only to test that the resource exists and is
                            // closed at once. iconPath changes only when the resource exists, and
                            // any exception keeps the generic icon.
                            try (java.io.InputStream in = getClass().getResourceAsStream(logoPath)) {
                                if (in != null) {
                                    iconPath = logoPath;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // fall back to generic icon
                    }
                }
            } catch (Exception e) {
                // Reached when ServerConfig itself throws; the title and icon keep their generic
                // values.
                System.out.println("⚠️ ServerConfig not available, using generic branding");
            }

            windowTitle = title;

            System.out.println("🏦 Title:  " + title);
            System.out.println("🎨 Icon:   " + iconPath);

            // App icon: the bundled logo, else the branding icon.
            try {
                // The bundled logo wins whenever it is on the classpath, and iconPath is loaded
                // only when that resource is missing. An image that decodes with an error is
                // skipped, leaving the stage without that icon.
                try (java.io.InputStream fl = getClass().getResourceAsStream(
                        "/icons/bs_trader_logo.png")) {
                    if (fl != null) {
                        Image fallbackIcon = new Image(fl);
                        if (!fallbackIcon.isError()) {
                            primaryStage.getIcons().add(fallbackIcon);
                        }
                    } else {
                        try (java.io.InputStream in = getClass()
                                .getResourceAsStream(iconPath)) {
                            if (in != null) {
                                Image icon = new Image(in);
                                if (!icon.isError()) {
                                    primaryStage.getIcons().add(icon);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Icon problems must never prevent the terminal from starting.
            }

            // 2) Load the main window (Main.fxml)
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
            // load() must run before getController(), which returns the controller the FXML
            // created. A missing or invalid Main.fxml throws here and ends startup through the
            // outer catch.
            Parent root = loader.load();

            MainController controller = loader.getController();
            controller.setPrimaryStage(primaryStage);
            controller.setHostServices(getHostServices());

            Scene mainScene = new Scene(root);

            // 3) Apply title and register this platform.
            primaryStage.setTitle(windowTitle);
            // Runs after setTitle, so the stage already carries the resolved title when
            // registration and the binding act on it.
            PlatformManager.registerCurrentPlatform();
            PlatformManager.bindWindowTitle(primaryStage);

            // 4) Show the main window.
            primaryStage.setScene(mainScene);
            // Maximized is requested before show() so the window opens at full size.
            primaryStage.setMaximized(true);
            primaryStage.show();
            // Window placement handling is attached after the window is shown.
            WindowPlacement.install(primaryStage);

            // 5) After show: set taskbar icons and, for named MSIX platforms,
            //    bind the window to this instance's AppID.
            if (PlatformPaths.IS_WINDOWS) {
                // Copied to final locals because iconPath is reassigned above, and a lambda may
                // only capture effectively final variables.
                final String resolvedBrandedIcon = iconPath;
                final String brandedIco = "/icons/bs_trader_logo.png";
                // Deferred with runLater so it runs on the FX thread after start() returns and the
                // shown window exists. The title passed in is read when the task runs, not when it
                // is queued.
                Platform.runLater(() -> {
                    invokeWindowsHelper("setIcons", new Class<?>[]{String.class, String.class, String.class},
                            new Object[]{primaryStage.getTitle(), resolvedBrandedIcon, brandedIco});
                    // Only named instances of a packaged install reach this. They already set the
                    // process ID at STEP 0 and here also tag the window itself with the same ID.
                    if (InstanceProfile.isMsixPackaged() && !InstanceProfile.isMainInstance()) {
                        StartupLog.log("STEP 4: named platform in MSIX package - setting the window AppUserModelID");
                        invokeWindowsHelper("setWindowAppUserModelID", new Class<?>[]{String.class, String.class},
                                new Object[]{primaryStage.getTitle(), APP_USER_MODEL_ID});
                    }
                });
            }

            // ============ Auto-Update Check ============
            try {
                // Runs after the window is shown and receives the stage. Any exception is logged
                // with its message and startup continues.
                AutoUpdater autoUpdater = new AutoUpdater(primaryStage);
                autoUpdater.checkForUpdates();
            } catch (Exception e) {
                // Don't block startup if update check fails
                System.out.println("Auto-update check skipped: " + e.getMessage());
            }

            System.out.println("✅ Application started — Broker: " + windowTitle);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure the inner handlers do not catch, such as FXML loading, prints its trace
            // and shuts JavaFX down.
            Platform.exit();
        }
    }

    /**
     * Invokes a static {@code WindowsTaskbarHelper} method by reflection.
     * Failures are logged and never block startup.
     */
    private static void invokeWindowsHelper(String methodName, Class<?>[] paramTypes, Object[] args) {
        try {
            // Loading the helper by name keeps it out of compile-time dependencies, so a build
            // without it reaches the ClassNotFoundException branch.
            Class<?> helper = Class.forName("com.zalronix.platform.windows.WindowsTaskbarHelper");
            java.lang.reflect.Method m = helper.getMethod(methodName, paramTypes);
            // The helper methods are static, so the invoke target is null. paramTypes must match
            // the declared signature exactly, or getMethod throws NoSuchMethodException, which
            // lands in the Throwable branch.
            m.invoke(null, args);
        } catch (ClassNotFoundException e) {
            StartupLog.log("Windows helper not available (non-Windows build): " + methodName);
        } catch (Throwable e) {
            // Exceptions thrown inside the helper arrive wrapped in InvocationTargetException, so
            // the wrapper is removed to log the real cause. Lookup and access errors are logged as
            // they are.
            Throwable cause = e instanceof InvocationTargetException
                    && e.getCause() != null ? e.getCause() : e;
            StartupLog.log("WindowsTaskbarHelper." + methodName + " FAILED: " + cause);
        }
    }

    public static void main(String[] args) {
        // 1) Tamper detection first; skipped in dev mode.
        boolean isDebug = Boolean.getBoolean("bstrader.dev");
        if (!isDebug) {
            IntegrityChecker.verify();
        } else {
            System.out.println("⚠️ DEV MODE: TamperGuard integrity check SKIPPED (-Dbstrader.dev=true)");
        }

        // 2) Claim this instance's lock before JavaFX starts.
        InstanceProfile.acquireInstanceLock();
        // Logged before launch so the instance identity appears in the startup log ahead of any
        // JavaFX output.
        StartupLog.log("platform key=" + InstanceProfile.getInstanceName()
                + "  id=" + InstanceProfile.getInstanceKey()
                + "  mainId=" + InstanceProfile.getProfileKey()
                + "  msix=" + InstanceProfile.isMsixPackaged());

        // 3) Start the application
        launch(args);
    }
}
