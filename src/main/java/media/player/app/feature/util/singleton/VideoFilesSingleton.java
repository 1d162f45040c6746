package media.player.app.feature.util.singleton;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import java.util.ArrayList;
import java.util.List;

/** The device's video files, as the local media list last found them. */
public final class VideoFilesSingleton {
    private static final VideoFilesSingleton INSTANCE = new VideoFilesSingleton();
    private final List<FileModel> fileList = new ArrayList<>();

    public static VideoFilesSingleton getInstance() {
        return INSTANCE;
    }

    public List<FileModel> getFileList() {
        return fileList;
    }
}
