/*
 * Supplies fragment pages to a view pager from a list filled by the caller. Pages appear in the
 * order they are passed to addFragment, and the pager asks for them by index through getCount and
 * getItem.
 */
package lt.lanlelin.luminor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
            /**
             * Owned by this adapter; its index is the page position the pager asks for.
             */
            private final List<Fragment> fragments = new ArrayList<Fragment>();   
           
            public FragmentListAdapter(FragmentManager fm) {
            	
                super(fm);  
            }  


            @Override  
            public int getCount() {  
            	
                return fragments.size();  
            }  

            @Override  
            public Fragment getItem(int position) {  
            	
                return fragments.get(position);  
            }  

            /**
             * Appends a page at the end. The pager only sees the new count after it reloads its
             * data.
             */
            public void addFragment(Fragment fragment) {
            	
            	fragments.add(fragment);  
            }  	
}
