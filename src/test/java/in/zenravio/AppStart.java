package in.zenravio;


import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.MainActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.navigation.NavigationDrawerFragment;

/**
 * The app's start with Robolectric as its host: launches MainActivity as the launcher does, follows
 * it to the Home screen and prints what that shows. Not part of the tests; the README runs it.
 * -DdataService=http://127.0.0.1:PORT/ uses a running data-service stand-in instead of its own.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        if (System.getProperty("dataService") != null) ConfigHelper.DataServiceUrl = System.getProperty("dataService");
        System.out.println("Data service: " + ConfigHelper.DataServiceUrl);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        HomeActivity home = next(HomeActivity.class);

        System.out.println("Screen: " + home.getClass().getSimpleName());
        System.out.println("Shows: " + texts(home.findViewById(R.id.drawer_layout)));
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView menu = (ListView) drawer.getView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("Drawer: " + ((in.zenravio.models.MenuModel) menu.getAdapter().getItem(i)).Title);
        }
    }
}
