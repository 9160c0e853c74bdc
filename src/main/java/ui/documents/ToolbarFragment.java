/*
 * Rewarded-ad load callback whose loaded and failed-to-load hooks have empty bodies, so a load
 * result triggers no action.
 */
package ui.documents;

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.obtemex.myvaultfree.ToolbarActivity;

public class ToolbarFragment extends RewardedAdLoadCallback {

    @Override
    public void onRewardedAdLoaded() {

    }

    @Override
    public void onRewardedAdFailedToLoad(int code){
    }

    public ToolbarFragment(ToolbarActivity activity){
    }
}
