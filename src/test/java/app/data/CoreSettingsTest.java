package app.data;

import static app.data.AppSettings.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zenvizo.xtreamproiptv.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playerSettingsStoredByOneScreenAreReadByAnother() {
        assertEquals(-2, prefs.getSubtitleTrack());
        AppSettings.Prefs.setSubtitleTrack(1);
        AppSettings.Prefs.setResizeModeIndex(3);
        assertEquals(1, prefs.getSubtitleTrack());
        assertEquals(3, app.getSharedPreferences("app_settings", 0).getInt("resize_mode_index", 0));
    }

    @Test
    public void noExpiryDateWhileNoneIsStored() {
        assertNull(AppUtils.getExpiryDate(app));
    }
}
