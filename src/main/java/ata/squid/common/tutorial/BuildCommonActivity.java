package ata.squid.common.tutorial;

public class BuildCommonActivity extends TutorialActivity {

	public BuildCommonActivity() {
	}
	
	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed() {}
}
