package com.zalronix.util;

import java.io.File;
import java.net.URL;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

/**
 * Простой класс для воспроизведения звуковых файлов
 */
public class SoundPlayer {
    private static final String SOUNDS_DIR = "/sounds/";
    /**
     * One shared player; starting any sound stops and disposes the previous one first.
     */
    private static MediaPlayer currentPlayer = null;
    
    /**
     * Воспроизвести звуковой файл
     * @param fileName Имя файла с расширением .wav или без него (например, "alert" для "alert.wav")
     */
    public static synchronized void play(String fileName) {
        // A blank name returns before stop(), so a sound that is already playing keeps going.
        if (fileName == null || fileName.trim().isEmpty()) {
            System.err.println("❌ SoundPlayer: Sound file name is null or empty");
            return;
        }
        
        // From here on, the current sound is stopped even if the new name turns out not to exist.
        try {
            // Останавливаем предыдущий плеер
            stop();
            
            // Сначала пытаемся загрузить из ресурсов
            URL resourceUrl = resolveResource(fileName);
            
            // Classpath resources take priority; the file system is searched only when no resource
            // matches.
            if (resourceUrl != null) {
                // Загружаем из ресурсов (classpath)
                Media media = new Media(resourceUrl.toString());
                currentPlayer = new MediaPlayer(media);
                // Every new player starts at 0.7, whatever was set earlier through setVolume.
                currentPlayer.setVolume(0.7); // 70% громкости
                currentPlayer.play();
                
                // Очистка после воспроизведения
                final MediaPlayer player = currentPlayer;
                currentPlayer.setOnEndOfMedia(() -> {
                    // After a natural end the player is released and the field cleared, so a later
                    // stop() does nothing.
                    synchronized (SoundPlayer.class) {
                        if (currentPlayer == player) {
                            player.dispose();
                            currentPlayer = null;
                        }
                    }
                });
                
                System.out.println("✅ SoundPlayer: Playing sound: " + fileName);
            } else {
                // Если не нашли в ресурсах, пробуем из файловой системы
                File file = resolveFile(fileName);
                
                if (file != null && file.exists()) {
                    // Загружаем из файла
                    playFile(file);
                } else {
                    System.err.println("❌ SoundPlayer: Sound file not found: " + fileName);
                    System.err.println("   Tried:");
                    System.err.println("   - Resources: " + SOUNDS_DIR + fileName);
                    System.err.println("   - Resources: " + SOUNDS_DIR + stripWavExtension(fileName));
                    System.err.println("   - File system: sounds/" + fileName);
                    System.err.println("   - File system: sounds/" + stripWavExtension(fileName));
                }
            }
        } catch (Exception e) {
            System.err.println("❌ SoundPlayer: Error playing sound: " + fileName);
            e.printStackTrace();
        }
    }
    
    /**
     * Найти ресурс в classpath, включая варианты с/без расширения
     */
    private static URL resolveResource(String fileName) {
        String withExt = SOUNDS_DIR + fileName;
        // The leading slash in SOUNDS_DIR makes the lookup relative to the classpath root, not to
        // this class's package.
        URL url = SoundPlayer.class.getResource(withExt);
        if (url != null) return url;
        
        // Если .wav, пробуем без
        if (fileName.endsWith(".wav")) {
            // The suffix check is case-sensitive and strips 4 characters: "alert.wav" is also
            // tried as "/sounds/alert", but "ALERT.WAV" is not stripped.
            String withoutExt = SOUNDS_DIR + fileName.substring(0, fileName.length() - 4);
            url = SoundPlayer.class.getResource(withoutExt);
            if (url != null) return url;
        } else {
            // Если без расширения, пробуем с .wav
            String withWav = SOUNDS_DIR + fileName + ".wav";
            url = SoundPlayer.class.getResource(withWav);
            if (url != null) return url;
        }
        
        return null;
    }
    
    /**
     * Найти файл в файловой системе, включая варианты с/без расширения
     */
    private static File resolveFile(String fileName) {
        // The relative path resolves against the process working directory.
        File file = new File("sounds/" + fileName);
        if (file.exists()) return file;
        
        // Если .wav, пробуем без
        if (fileName.endsWith(".wav")) {
            String withoutExt = fileName.substring(0, fileName.length() - 4);
            file = new File("sounds/" + withoutExt);
            if (file.exists()) return file;
        } else {
            // Если без расширения, пробуем с .wav
            File fileWithWav = new File("sounds/" + fileName + ".wav");
            if (fileWithWav.exists()) return fileWithWav;
        }
        
        return null;
    }
    
    /**
     * Убрать расширение .wav из имени файла
     */
    private static String stripWavExtension(String fileName) {
        if (fileName.endsWith(".wav")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }
    
    /**
     * Воспроизвести звуковой файл из файловой системы
     */
    private static void playFile(File file) {
        try {
            Media media = new Media(file.toURI().toString());
            currentPlayer = new MediaPlayer(media);
            currentPlayer.setVolume(0.7);
            currentPlayer.play();
            
            final MediaPlayer player = currentPlayer;
            currentPlayer.setOnEndOfMedia(() -> {
                synchronized (SoundPlayer.class) {
                    if (currentPlayer == player) {
                        player.dispose();
                        currentPlayer = null;
                    }
                }
            });
            
            System.out.println("✅ SoundPlayer: Playing sound from file: " + file.getName());
        } catch (Exception e) {
            System.err.println("❌ SoundPlayer: Error playing sound from file: " + file.getName());
            e.printStackTrace();
        }
    }
    
    /**
     * Остановить текущее воспроизведение
     */
    public static synchronized void stop() {
        if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer.dispose();
            currentPlayer = null;
        }
    }
    
    /**
     * Установить громкость (0.0 - 1.0)
     */
    public static synchronized void setVolume(double volume) {
        if (currentPlayer != null) {
            // Clamped to [0, 1], so 1.5 becomes 1.0 and -0.2 becomes 0.0. With nothing playing the
            // call has no effect, and the value is not kept for later sounds.
            currentPlayer.setVolume(Math.max(0.0, Math.min(1.0, volume)));
        }
    }
    
    /**
     * Воспроизвести alert звук (по умолчанию)
     */
    public static void playDefaultAlert() {
        play("alert");
    }
    
    /**
     * Воспроизвести alert2 звук
     */
    public static void playAlert2() {
        play("alert2");
    }
    
    /**
     * Воспроизвести connect звук
     */
    public static void playConnect() {
        play("connect");
    }
    
    /**
     * Воспроизвести disconnect звук
     */
    public static void playDisconnect() {
        play("disconnect");
    }
    
    /**
     * Воспроизвести order_placed звук
     */
    public static void playOrderPlaced() {
        play("order_placed");
    }
    
    /**
     * Воспроизвести order_closed звук
     */
    public static void playOrderClosed() {
        play("order_closed");
    }
    
    /**
     * Воспроизвести звук по умолчанию (alert)
     */
    public static void playDefault() {
        // Resolves to "alert": first "/sounds/alert" on the classpath, then "/sounds/alert.wav",
        // then the same two names under sounds/ on disk.
        playDefaultAlert();
    }
}
