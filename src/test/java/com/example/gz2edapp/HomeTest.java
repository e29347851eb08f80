/*
 * Checks the home screen's project list, which is built from the folders under app_web/pjs. There
 * is one placeholder card when there are none, and otherwise one card per folder, with the network
 * remark read from each conf.pj. The tests then tap a card, which moves the stack's selection and
 * meets the licence check. They also long-press a card to delete its folder behind the stored
 * password. Each start() builds MainActivity and drains the main looper, so the list is filled
 * before cards are read.
 */
package com.example.gz2edapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.gz2edapp.activity.MainActivity;
import com.example.gz2edapp.meiweiget.StackLayoutManager;
import com.example.gz2edapp.utils.SharePreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Context context;
    private File pjs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // getDir prefixes "app_", so this is app_web/pjs, the same folder
        // TestProjects.writeProject fills.
        pjs = new File(context.getDir("web", Context.MODE_PRIVATE), "pjs");
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted during setup, so the adapter and layout are current before any card
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private RecyclerView recycler(MainActivity activity) {
        return activity.findViewById(R.id.recycler);
    }

    private String cardText(MainActivity activity, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a card that is not laid out, so
        // callers only ask for positions the stack shows.
        RecyclerView.ViewHolder holder = recycler(activity).findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachProjectWithItsNetworkAndSaysWhenThereIsNone() throws Exception {
        // An existing but empty pjs folder must still give the single placeholder card.
        pjs.mkdirs();
        MainActivity empty = start();
        // No licence is present here, so home shows the request-authorisation message.
        assertEquals("请完成授权操作！", ((TextView) empty.findViewById(R.id.main_text)).getText().toString());
        assertEquals(1, recycler(empty).getAdapter().getItemCount());
        assertEquals("无项目", cardText(empty, 0, R.id.card_name));

        TestProjects.writeProject(context, "line1", 502);
        // The receiver makes a folder with no conf.pj when a project's images come without one.
        File images = new File(pjs, "Only-images");
        images.mkdirs();
        Files.write(new File(images, "lamp.png").toPath(), new byte[] {1});
        MainActivity activity = start();
        assertEquals(2, recycler(activity).getAdapter().getItemCount());
        // The order of the two cards is not fixed, so the position of line1 is found first and the
        // other card is 1 - line1.
        int line1 = cardText(activity, 0, R.id.card_name).equals("line1") ? 0 : 1;
        // The remark comes from the sample conf.pj that writeProject copies.
        assertEquals("网络:车间WiFi", cardText(activity, line1, R.id.card_wifiremark));
        assertEquals("Only-images", cardText(activity, 1 - line1, R.id.card_name));
        // A folder without conf.pj has no remark, so the field stays empty.
        assertEquals("", cardText(activity, 1 - line1, R.id.card_wifiremark));
    }

    @Test
    public void aTapBringsTheCardToTheFrontAndTheLicenceGateHoldsIt() throws Exception {
        TestProjects.writeProject(context, "a", 502);
        TestProjects.writeProject(context, "b", 502);
        MainActivity activity = start();
        StackLayoutManager manager = (StackLayoutManager) recycler(activity).getLayoutManager();
        // With two cards, the first is selected at start.
        assertEquals(0, manager.findShouldSelectPosition());

        recycler(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap acts only after the stack has moved, so nothing is toasted right away.
        assertNull(ShadowToast.getLatestToast());
        // Two seconds of looper time let the card move to the front before its action runs.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, manager.findShouldSelectPosition());
        assertEquals("请先完成授权", ShadowToast.getTextOfLatestToast());
        // requestPermissions shows up in Robolectric as a started activity with this action. The
        // null after it proves that this is the only screen started since home was created.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLongPressDeletesWithTheRightPasswordOnly() throws Exception {
        // getParentFile gives the project folder, which deletion must remove as a whole.
        File project = TestProjects.writeProject(context, "old", 502).getParentFile();
        MainActivity activity = start();
        // The long press opens the password dialog. The same dialog stays open across the failed
        // attempts below.
        recycler(activity).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.edit_password);

        // With no password set, an empty field must not match the empty stored one.
        password.setText("");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("未设置密码，请先设置密码", ShadowToast.getTextOfLatestToast());
        assertTrue(project.exists());

        // With a password stored, the field, still empty, must be refused as wrong.
        SharePreferenceUtil.getInstance(context).setPassword("secret");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(project.exists());

        password.setText("secret");
        dialog.findViewById(R.id.btn_ok).performClick();
        // Drains the looper, so the list refresh that follows deletion runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(project.exists());
        assertFalse(dialog.isShowing());
        // With its only project gone, the list falls back to the placeholder card.
        assertEquals("无项目", cardText(activity, 0, R.id.card_name));
    }
}
