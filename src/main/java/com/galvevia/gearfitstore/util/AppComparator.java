/*
 * Orders AppObjects using the mode fixed at construction: either preferred developers first, or by
 * name or developer text.
 */
package com.galvevia.gearfitstore.util;

import com.galvevia.gearfitstore.model.AppObject;

import java.util.Comparator;

/*
 * This class is used for comparing 2 AppObjects
 */
public class AppComparator implements Comparator<AppObject>{
	
	public final static int SORT_BY_DEFAULT = 0;
	public final static int SORT_BY_NAME = 1;
	public final static int SORT_BY_DEVELOPER = 2;
	
    private int mSortType = SORT_BY_DEFAULT;

    public AppComparator(int sortType) {
    	mSortType = sortType;
    }

	@Override
	public int compare(AppObject lhs, AppObject rhs) {
		int result = 0;
    	// An unknown sort type matches no case and leaves result at 0, so every pair compares
    	// equal.
    	switch (mSortType) {
    	case SORT_BY_DEFAULT:
    		// Apps from the preferred developers come first
    		String lhsDev = lhs.getDeveloper();
    		String rhsDev = rhs.getDeveloper();
    		boolean rhsPreferred = rhsDev.equals("Sample Developer") || rhsDev.equals("Example Studio");
    		// A preferred lhs against a non-preferred rhs gives -1, so lhs sorts first. Both
    		// preferred, or neither, gives 0.
    		if(lhsDev.equals("Sample Developer") || lhsDev.equals("Example Studio")) result = rhsPreferred ? 0 : -1;
    		else {
    			if(rhsPreferred) result = 1;
    		}    		
    		break;
    	case SORT_BY_NAME:
    		result = lhs.getName().compareTo(rhs.getName());
    		break;
    	case SORT_BY_DEVELOPER:
    		result = lhs.getDeveloper().compareTo(rhs.getDeveloper());
    		break;
    	}
    	
    	return result;
	}

}
