/*
 * Builds the navigation menu list, whose entries depend on shared state in ConfigHelper. With a
 * positive patient ID on ConfigHelper.myPatient the list gains orders, addresses, share and
 * logout; otherwise login takes the place of logout. The cart entry also needs a non-empty
 * ConfigHelper.myOrderDetailList.
 */
package in.zenravio.models;

import in.zenravio.R;
import in.zenravio.helpers.ConfigHelper;

import java.util.ArrayList;

public class MenuModel {
    /**
     * Fixed for each entry and spaced by ten, so an entry keeps its ID whichever other entries are
     * hidden, while its list position changes.
     */
    public int ID;
    public String Title;
    /**
     * Drawable resource ID from R for the item's icon.
     */
    public int Image;

    public MenuModel(int ID, String Title, int Image) {
        this.ID = ID;
        this.Title = Title;
        this.Image = Image;
    }

    public static ArrayList<MenuModel> getList(){
        ArrayList<MenuModel> lst;
        lst = new ArrayList<>();

        // With patient ID 0 the list is Home, Call Us, Rate Us, About Us and Login. A positive ID
        // with a non-empty cart gives nine items, ending in Logout. ConfigHelper.myPatient must be
        // non-null before this runs.
        lst.add(new MenuModel(1, "Home", R.drawable.ic_home));

        if(ConfigHelper.myPatient.ID > 0){
            lst.add(new MenuModel(10, "My Orders", R.drawable.ic_box));

            if(ConfigHelper.myOrderDetailList.size() > 0){
                lst.add(new MenuModel(20, "My Cart", R.drawable.ic_box));
            }

            lst.add(new MenuModel(40, "My Addresses", R.drawable.ic_address));
        }
        lst.add(new MenuModel(70, "Call Us", R.drawable.ic_phone));
        lst.add(new MenuModel(80, "Rate Us", R.drawable.ic_like));

        if(ConfigHelper.myPatient.ID > 0){
            lst.add(new MenuModel(90, "Share", R.drawable.ic_share));
        }

        lst.add(new MenuModel(100, "About Us", R.drawable.ic_info));

        if(ConfigHelper.myPatient.ID > 0){
            lst.add(new MenuModel(110, "Logout", R.drawable.ic_logout));
        }
        else{
            lst.add(new MenuModel(120, "Login", R.drawable.ic_login));
        }

        return lst;
    }
}
