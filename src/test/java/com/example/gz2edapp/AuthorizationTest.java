/*
 * Checks that inputs the app must refuse leave expirationTime and code empty. The first test types
 * each refused key into CodeActivity, clicks confirm, and compares the latest toast. The second
 * follows SetActivity's QR button into CustomActivity, feeds it a synthetic camera frame showing
 * plain JSON, and hands the returned text back to SetActivity. It then hands back a second text
 * that is not ciphertext, checking the stored values after each step.
 */
package com.example.gz2edapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.gz2edapp.activity.CodeActivity;
import com.example.gz2edapp.activity.CustomActivity;
import com.example.gz2edapp.activity.SetActivity;
import com.example.gz2edapp.utils.SharePreferenceUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Only keys and codes that the app refuses: nothing here may authorize it. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    /**
     * Reads the same preferences file the activities write; an empty string means the key was
     * never set.
     */
    private final SharePreferenceUtil preferences = SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void codeScreenShowsTheMachineCodeAndRefusesBadKeys() {
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        // The machine code shown must consist of digits only.
        assertTrue(((TextView) code.findViewById(R.id.mid)).getText().toString().matches("[0-9]+"));
        EditText key = code.findViewById(R.id.edit_key);
        // Each pair is the key to type and the exact toast text expected for it.
        String[][] refusals = {{"", "请输入正确的密钥"}, {"abc", "error:校验失败"}, {"aaa9", "error:校验失败"},
                {"ww0", "error:设备id不匹配"}};
        for (String[] refusal : refusals) {
            key.setText(refusal[0]);
            code.findViewById(R.id.btn_sure).performClick();
            // Only the most recent toast is read, so each click must show a new toast, or the
            // previous message would be compared again.
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", preferences.getExpirationTime());
        // A refused key must leave the screen open.
        assertTrue(!code.isFinishing());
    }

    @Test
    public void aScannedCodeNotMadeForTheAppKeyStoresNothing() throws Exception {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        set.findViewById(R.id.btn_qr).performClick();
        // The intent SetActivity started for scanning is reused to build the scanner, so its
        // extras, such as the title and the continuous flag, apply.
        Intent scan = shadowOf(set).getNextStartedActivity();
        CustomActivity scanner = Robolectric.buildActivity(CustomActivity.class, scan).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // surfaceCreated is driven by hand on each registered callback, which opens the camera in
        // CustomActivity as a real surface would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // camera is private in CustomActivity, so it is read through reflection.
        Field field = CustomActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // 320x240 matches the frame nv21 builds, so onPreviewFrame reads exactly its 76,800
        // luminance bytes.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        // The QR text is plain JSON rather than ciphertext, so it must not authorize.
        shadowOf(camera).invokePreviewCallback(nv21("{\"imei\":\"x\",\"expirationTime\":\"2099-01-01\"}", 320, 240));

        // Finishing with RESULT_OK after one frame shows the scanner ran in single-scan mode.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("{\"imei\":\"x\",\"expirationTime\":\"2099-01-01\"}", result.getStringExtra("SCAN_RESULT"));
        // Delivers the scan result to SetActivity as onActivityResult would.
        shadowOf(set).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("", preferences.getExpirationTime());
        assertEquals("", preferences.getCode());

        // The test treats this Base64 text as not ciphertext of the app's key, so handing it back
        // must store nothing.
        String notOurs = "bm90IGNpcGhlcnRleHQgb2YgdGhpcyBrZXksIGJ1dCBsb25nIGVub3VnaCB0byBmaWxsIG9uZSBibG9jayBvZiBhIDEwMjQgYml0IGtleSwgb3Igc28gaXQgc2VlbXM=";
        shadowOf(set).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", notOurs));
        assertEquals("", preferences.getExpirationTime());
    }

    /** A camera preview frame (NV21) showing a QR code of the text. */
    private static byte[] nv21(String text, int width, int height) throws Exception {
        // The code is encoded at the full frame size, so its modules are scaled up to fill the
        // frame.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 is width*height luminance bytes followed by half as many interleaved chroma bytes:
        // 320x240 gives 76,800 + 38,400 = 115,200.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; the luminance part is overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become 0 (black) and the rest 255 (white); BitMatrix.get takes
                // column first, then row.
                frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }
}
