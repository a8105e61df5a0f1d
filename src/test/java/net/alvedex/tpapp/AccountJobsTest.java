package net.alvedex.tpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInFetchesUserGalleriesAndCategories() throws Exception {
        ActivityHome home = logIn("mario", "segreta", false);

        assertEquals("Mario Rossi", ((TextView) home.findViewById(R.id.txtViewMainNome)).getText().toString());
        assertEquals(2, Global.localData.galleries.size());
        assertEquals(2, Global.localData.categoriesPost.size());
        assertNotNull(Global.UserIcon);
        Global.getLocalSettingsFile(home);
        assertEquals("mario", Global.localData.utente.id_utente);
    }
}
