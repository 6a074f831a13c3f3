/*
 * Covers two shared pieces of behaviour. The first is how GlobalUserInfo.getUserinfo(true) picks a
 * saved user by the uid held in preferences: it returns null until the preference names a uid with
 * a stored row, and null again once it names a uid with no row. The second is how the action-bar
 * buttons of the file screens start and close activities. The intent the file manager starts is
 * reused to build the batch screen, so that screen runs with the same extras.
 */
package com.prilalio.cartools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prilalio.cartools.activity.FileBatchManagerActivity;
import com.prilalio.cartools.activity.FileManagerActivity;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The pieces every screen uses: the saved user through the database and preferences, the action bar's menus. */
public class BaseTest extends AppTestBase {

    @Test
    public void savedUserLoadsFromDatabaseByThePreferredUid() throws Exception {
        UserInfo saved = new UserInfo();
        saved.setUserid(7);
        saved.setUsername("13800000007");
        UserInfo.getDao().create(saved);
        // Until the preference names uid 7, the row just stored is not returned.
        assertNull(GlobalUserInfo.getUserinfo(true));

        PreferenceUtil.commitInt("peference_current_user_uid", 7);
        assertEquals("13800000007", GlobalUserInfo.getUserinfo(true).getUsername());
        assertTrue(GlobalUserInfo.islogin());

        PreferenceUtil.commitInt("peference_current_user_uid", 8);
        // No row has uid 8, so the lookup falls back to null even though a user is stored.
        assertNull(GlobalUserInfo.getUserinfo(true));
    }

    @Test
    public void actionBarMenusReportTheirOwnIds() {
        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        files.findViewById(R.id.save).performClick();
        Intent batch = shadowOf(files).getNextStartedActivity();
        assertEquals(FileBatchManagerActivity.class.getName(), batch.getComponent().getClassName());
        // The save button asks for the batch screen with type 1, and that same intent then starts
        // the screen below.
        assertEquals(1, batch.getIntExtra("type", -1));

        FileBatchManagerActivity batches = Robolectric.buildActivity(FileBatchManagerActivity.class, batch).setup().get();
        batches.findViewById(R.id.all_select).performClick();
        // The back button finishes the batch screen even after select-all has run.
        batches.findViewById(R.id.iv_customactionbar_back).performClick();
        assertTrue(batches.isFinishing());
    }
}
