package net.ej3.apps.nightalarmclock;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ej3.nightalarmclock.R;

public class ActBuy extends Activity implements View.OnClickListener
{
    // reference to the current screen instance
    public static Activity instance = null;
    // views for modifying UI dynamically
    private LinearLayout infoLayout;
    private TextView versionSummary;
    private TextView sharewareInfo;
    private Button checkoutButton;

    // updates visual elements based on full/free version
    private void updateVersionInfo( boolean full )
    {
	int visible = View.VISIBLE;
	if ( full )
	{
	    // full version
	    infoLayout.setBackgroundResource( R.drawable.buy_full );
	    versionSummary.setText( R.string.buy_version_full );
	    versionSummary.setTextColor( Color.GREEN );
	    visible = View.GONE;
	}
	else
	{
	    // free version
	    infoLayout.setBackgroundResource( R.drawable.buy_free );
	    versionSummary.setText( R.string.buy_version_free );
	    versionSummary.setTextColor( Color.RED );
	}
	sharewareInfo.setVisibility( visible );
	checkoutButton.setVisibility( visible );
    }

    @Override
    public void onClick( View v )
    {
	switch ( v.getId() )
	{
	    case R.id.btnBuyOpenCheckout :
		// log click and open checkout
		AppData.logClick( "btnBuyOpenCheckout" );
		BillingHelper.buyFullVersion( this );
		break;
	}
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
	// call super method :
	super.onCreate( savedInstanceState );

	// store reference to this screen :
	instance = this;

	// load application data :
	AppData.getInstance( getApplicationContext() );
        // requestWindowFeature must come before setContentView; Android rejects it once content is
        // set.
        BillingHelper.getInstance( getApplicationContext() );

	// set screen window features :
	requestWindowFeature( Window.FEATURE_NO_TITLE );

	// set screen content :
	setContentView( R.layout.buy );

	// get references to views for future modification
	infoLayout = (LinearLayout) findViewById( R.id.layBuyInfo );
	versionSummary = (TextView) findViewById( R.id.txtBuyVersionSummary );
	sharewareInfo = (TextView) findViewById( R.id.txtBuyInfoShareware );
	checkoutButton = (Button) findViewById( R.id.btnBuyOpenCheckout );
    } // onCreate

    @Override
    protected void onDestroy()
    {
	// call super method :
	super.onDestroy();
    } // onDestroy

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
	// call super method :
	super.onRestoreInstanceState( savedInstanceState );
    } // onRestoreInstanceState

    /**
     * Refreshed on every resume, not only in onCreate, so coming back from checkout shows the
     * updated purchase state.
     */
    @Override
    protected void onResume()
    {
	// call super method :
	super.onResume();

	// update visual elements
	updateVersionInfo( BillingHelper.isFullVersionPurchased() );
    } // onResume

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
	// call super method :
	super.onSaveInstanceState( outState );
    } // onSaveInstanceState

    @Override
    protected void onStart()
    {
	// call super method :
	super.onStart();

	// log user interaction :
	AppData.logScreen( "SCREEN_BUY" );
    } // onStart

    @Override
    protected void onStop()
    {
	// call super method :
	super.onStop();
    } // onStop

}
