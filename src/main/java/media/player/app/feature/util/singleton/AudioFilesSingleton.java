package media.player.app.feature.util.singleton;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import java.util.ArrayList;
import java.util.List;

/** The device's audio files, as the local media list last found them. */
public final class AudioFilesSingleton {
    private static final AudioFilesSingleton INSTANCE = new AudioFilesSingleton();
    private final List<FileModel> fileList = new ArrayList<>();

    public static AudioFilesSingleton getInstance() {
        return INSTANCE;
    }

    public List<FileModel> getFileList() {
        return fileList;
    }
}
