package quararix.util.animatedgif;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

public final class AnimatedGifUtil {
    private AnimatedGifUtil() {
    }
    /**
     * 生成gif动画并且写到输出流中，循环次数参数为0
     * @param out			输出流
     * @param bufferedImages	所有帧图片
     * @param delay			两帧之间的间隔时间，单位：秒
     */
    public static void generateAnimatedGif(OutputStream out, BufferedImage[] bufferedImages, int delay) {
        // Passes 0 as the repeat count; the encoder decides what 0 means.
        generateAnimatedGif(out, bufferedImages, delay, 0);
    }

    /**
     * 生成gif动画并且写到输出流中
     * @param out			输出流
     * @param bufferedImages	所有帧图片
     * @param delay			两帧之间的间隔时间，单位：秒
     * @param repeatTimes		循环播放次数
     */
    public static void generateAnimatedGif(OutputStream out, BufferedImage[] bufferedImages, int delay, int repeatTimes) {
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.start(out);
        e.setDelay(delay * 1000);   // 秒转换为毫秒
        e.setRepeat(repeatTimes);
        // Frames are written in array order. A null array throws here, after start has already
        // been called on the stream.
        for (int i = 0; i < bufferedImages.length; i++) {
            e.addFrame(bufferedImages[i]);
        }
        e.finish();
    }
}
