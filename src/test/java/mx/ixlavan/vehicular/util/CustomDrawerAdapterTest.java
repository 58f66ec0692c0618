/*
 * Builds one DrawerItem per ESTATUSEQUIPO value and checks the row icon that CustomDrawerAdapter
 * shows for it, compared by the resource id the drawable was created from.
 */
package mx.ixlavan.vehicular.util;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mx.ixlavan.vehicular.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomDrawerAdapterTest {

    @Test
    public void statusIconFollowsStatusCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is a status code and its expected icon; for example, status 41 must show
        // caja_verde and 99 must show gps_inac.
        int[][] cases = {{0, R.mipmap.gps_act1}, {41, R.mipmap.caja_verde}, {92, R.mipmap.gps_rojo}, {99, R.mipmap.gps_inac}};
        List<DrawerItem> items = new ArrayList<>();
        for (int[] c : cases) {
            items.add(new DrawerItem(new JSONObject().put("NOMBRE", "U" + c[0]).put("ESTATUSEQUIPO", c[0]).put("VELOCIDAD", "0")));
        }
        CustomDrawerAdapter adapter = new CustomDrawerAdapter(activity, R.layout.custom_drawer_item, items);
        ListView list = new ListView(activity);
        for (int i = 0; i < cases.length; i++) {
            // A null convertView gives the adapter no recycled row, so no icon carries over from
            // the previous case.
            ImageView icon = (ImageView) adapter.getView(i, null, list).findViewById(R.id.row_icon);
            assertEquals("status " + cases[i][0], cases[i][1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
