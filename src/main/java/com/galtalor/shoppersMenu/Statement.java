/*
 * Shows an account screen with a navigation drawer, a three-page image slider with dot indicators,
 * and a popup that asks for either the balance or a mini statement of a chosen account. The
 * popup's buttons build colon-separated request strings and pass them to RequestHandler, whose
 * replies come back through onResponse tagged "BAL" or "MINI-STMT". A balance reply fills in and
 * reveals the balance card. A statement reply is parsed into TxtClass rows that the inner
 * TxtAdapter shows in the list. balEnqAcc is shared state: the balance button stores it, the
 * request reads it, and the reply copies it into edtBalAcc.
 */
package com.galtalor.shoppersMenu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.BaseAct;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Statement extends BaseAct implements NavigationView.OnNavigationItemSelectedListener
        , RequestHandler.ResponseListener {

    TextView tvLoggedUser, tvAvailBal, tvStmtLbl;
    /**
     * Holds the latest balance or statement popup; each showBalance call replaces it, and a popup
     * button dismisses it once a request is sent.
     */
    Dialog dialog;
    StmtOnBoardAdapter stmtOnBoardAdapter;
    ViewPager stmtViewPager;
    LinearLayout stmtDotsLayout;
    private DrawerLayout drawer;
    Spinner spnBalEnq;
    ListView lstRecentTxt;
    RecyclerView recyclerView;
    RequestHandler rh;
    LinearLayout lay_acc_bal_details, lay_recent_trx;
    CardView cardBal;
    EditText edtBalAcc;
    AllMethods am;
    Button btnCheckAccBal, btnCheckAccStmt, btnPrev, btnNext;
    /**
     * Account chosen in the balance popup; it is set before availBalReq runs and read again when
     * the "BAL" reply arrives, so the card names the last account picked.
     */
    String balEnqAcc;
    /**
     * Shared by every TxtAdapter.getView call and overwritten on each one, so it only ever holds
     * the holder of the row being bound.
     */
    TxtAdapter.ViewHolder viewHolder = null;
    /**
     * Points at the very list handed to the newest TxtAdapter, which takes its row count and row
     * data from here.
     */
    public List<TxtClass> txtList;
    private TxtAdapter txtAdapter;
    private ArrayList<TxtClass> txtArrayList;
    ArrayList<String> stmtList;
    int currentScreen;
    Prefs ps;

    /**
     * Dot views for the slider, rebuilt by addDotsIndicator; their count of three matches the
     * pages of StmtOnBoardAdapter.
     */
    TextView[] Dots;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);

        // The helpers are created before any listener below can fire, because menu clicks, logout
        // and every request go through them.
        am = new AllMethods(this);
        rh = new RequestHandler(this);
        ps = new Prefs(this);

        //navigation bar
        drawer = findViewById(R.id.drawer);
        final NavigationView navigationView = findViewById(R.id.nav_View);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toggle ties the toolbar icon to the drawer; the overridden open and close callbacks
        // only call the base behaviour.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // syncState puts the icon in line with the drawer's current state, and registering the
        // toggle as a listener keeps it in step afterwards.
        actionBarDrawerToggle.syncState();
        drawer.addDrawerListener(actionBarDrawerToggle);

        // The toolbar's navigation button flips the drawer: it closes the drawer when it is
        // visible and opens it otherwise.
        actionBarDrawerToggle.setToolbarNavigationClickListener(v -> {
            if (drawer.isDrawerVisible(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        navigationView.setNavigationItemSelectedListener(this);

        stmtViewPager = findViewById(R.id.stmtViewPager);
        stmtDotsLayout = findViewById(R.id.stmtDotsLayout);

        // The dots are drawn for page 0 before the adapter is attached, so the first page starts
        // highlighted; stmtDotsLayout must already be found, since addDotsIndicator clears and
        // fills it.
        stmtOnBoardAdapter = new StmtOnBoardAdapter(this);
        addDotsIndicator(0);
        stmtViewPager.setAdapter(stmtOnBoardAdapter);
        stmtViewPager.addOnPageChangeListener(viewListener);


        lay_acc_bal_details = findViewById(R.id.lay_acc_bal_details);
        cardBal = findViewById(R.id.cardBal);
        // The balance card and its details stay hidden until a "BAL" reply fills them in
        // onResponse.
        cardBal.setVisibility(View.GONE);
        lay_acc_bal_details.setVisibility(View.GONE);
        edtBalAcc = findViewById(R.id.edtBalAcc);
        tvLoggedUser = findViewById(R.id.tvLoggedUser);
        tvAvailBal = findViewById(R.id.tvAvailBal);

        lay_recent_trx = findViewById(R.id.lay_recent_trx);
        // Hidden until a "MINI-STMT" reply has been parsed into rows.
        lay_recent_trx.setVisibility(View.GONE);
        lstRecentTxt = findViewById(R.id.lstRecentTxt);
        txtArrayList = new ArrayList<>();
        stmtList = new ArrayList<>();

        //list touch to enable scroll inside scroll-view
        listViewTouchListener();

    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handling is passed to AllMethods with the item's id; returning true marks the item as
        // selected in the NavigationView.
        int id = item.getItemId();
        am.Menu_Item_Clicked(this, id);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and ends the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    /**
     * Takes a View so it fits the click-handler signature; the view is ignored and the drawer
     * opens from the start side.
     */
    public void openMenuDrawer(View view) {
        drawer.openDrawer(GravityCompat.START);
    }

    public void logout(View view) {
        am.out();
    }

    //listview scroll inside scrollview
    @SuppressLint("ClickableViewAccessibility")
    public void listViewTouchListener() {
        // On press the parent is told not to intercept, so the list scrolls by itself instead of
        // the enclosing scroll view taking the gesture; on release the parent may intercept again.
        lstRecentTxt.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Every event is still passed to the list itself, and returning true reports it as
            // consumed.
            v.onTouchEvent(event);
            return true;
        });

    }


    // -------------------------function for slider methods ----------------------------
    public void addDotsIndicator(int position) {
        // There are always three dots, one per slider page; a position outside 0 to 2 throws at
        // the highlight step.
        Dots = new TextView[3];
        // Old dots are removed first, so each call leaves exactly three in the layout.
        stmtDotsLayout.removeAllViews();

        for (int i = 0; i < Dots.length; i++) {
            Dots[i] = new TextView(this);
            // Each dot is an HTML bullet entity, drawn large in light gray.
            Dots[i].setText(Html.fromHtml("&#8226"));
            Dots[i].setTextSize(50);
            Dots[i].setTextColor(getResources().getColor(R.color.light_gray));
            stmtDotsLayout.addView(Dots[i]);
        }
        // Only the dot at the selected position is recoloured red, which marks the current page.
        if (Dots.length > 0) {
            Dots[position].setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Only page selection matters here: it redraws the dots for the new page and records it in
     * currentScreen, while the scrolling callbacks are left empty.
     */
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onPageSelected(int position) {
            addDotsIndicator(position);
            currentScreen = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    public void showBalance(View view) {
        int viewId = view.getId();
        // A new transparent, untitled dialog is built on each call, and the popup views are looked
        // up inside it, replacing the fields left by any earlier popup.
        dialog = new Dialog(this);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_show_bal_popup);
        tvStmtLbl = dialog.findViewById(R.id.tvStmtLbl);
        spnBalEnq = dialog.findViewById(R.id.spnBalEnq);
        btnCheckAccBal = dialog.findViewById(R.id.btnCheckAccBal);
        btnCheckAccStmt = dialog.findViewById(R.id.btnCheckAccStmt);

        // Must run after spnBalEnq is read from the dialog, because it sets that spinner's
        // adapter.
        getBankAccounts();

        // The clicked view's id picks the mode: the balance button shows only the balance action,
        // and the statement button shows only the statement action.
        switch (viewId) {
            case R.id.btnShowBal:
                tvStmtLbl.setText(getString(R.string.check_account_balance));
                btnCheckAccBal.setVisibility(View.VISIBLE);
                btnCheckAccStmt.setVisibility(View.GONE);
                break;
            case R.id.btnShowStmt:
                tvStmtLbl.setText(getString(R.string.check_account_stmt));
                btnCheckAccBal.setVisibility(View.GONE);
                btnCheckAccStmt.setVisibility(View.VISIBLE);
                break;
        }

        // The choice is kept in balEnqAcc because both the request and the later reply read it;
        // the prompt text "Select account" is refused with a toast and the popup stays open.
        btnCheckAccBal.setOnClickListener(v -> {
            balEnqAcc = spnBalEnq.getSelectedItem().toString();
            if (balEnqAcc.equals("Select account")) {
                Toast.makeText(this, "Select Fosa account", Toast.LENGTH_SHORT).show();
            } else {
                availBalReq("AVAIL-BAL", balEnqAcc);
                dialog.dismiss();
            }
        });

        // Same check as the balance path, but the account stays local and is sent as a "STATEMENT"
        // request.
        btnCheckAccStmt.setOnClickListener(v -> {
            String stmtAcc = spnBalEnq.getSelectedItem().toString();
            if (stmtAcc.equals("Select account")) {
                Toast.makeText(this, "Select Fosa account", Toast.LENGTH_SHORT).show();
            } else {
                showRecentTxt("STATEMENT", stmtAcc);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void getBankAccounts() {
        // Spinner entries are the aliases stored in the handler's Prefs, in their stored order.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout
                .simple_spinner_item, rh.ps.getAliases());
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnBalEnq.setAdapter(arrayAdapter);
    }

    //function to check bal
    public void availBalReq(String merchantID, String bankAccountId) {
        try {
            // Fields are joined as KEY:value pairs with ":" separators; the merchant code is
            // always "BALANCE" and the account comes from balEnqAcc. Any exception while building
            // or sending is swallowed, so this method reports no error to the user.
            rh.request = "FORMID:B-:"
                    + "DEVICEID:" + rh.ps.getIMEI()
                    + ":UNIQUEID:" + rh.ps.randomUuid()
                    + ":MERCHANTID:" + "BALANCE"
                    + ":BANKACCOUNTID:" + balEnqAcc + ":";
            // The "BAL" tag routes the reply to the balance branch of onResponse, and the
            // checking-balance message string goes along with it.
            rh.get(this
                    , rh.request
                    , getString(R.string.checking_ac_bal)
                    , "BAL");

        } catch (Exception ignore) {
        }
    }

    //show recent transactions
    public void showRecentTxt(String merchantID, String accountID) {
        try {
            // Same key:value layout as the balance request, but it uses the given merchant code
            // and account, with the fields in a different order.
            rh.request = "FORMID:B-:"
                    + "MERCHANTID:" + merchantID
                    + ":BANKACCOUNTID:" + accountID
                    + ":DEVICEID:" + rh.ps.getIMEI()
                    + ":UNIQUEID:" + rh.ps.randomUuid() + ":";

            // Tagged "MINI-STMT" so that the reply is parsed into transaction rows.
            rh.get(this
                    , rh.request
                    , getString(R.string.checking_recent_txt)
                    , "MINI-STMT");

        } catch (Exception ignore) {
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResponse(String response, String requestname) {
        try {
            // requestname selects the parser, and unknown tags do nothing; any parsing failure,
            // such as a reply that is too short, is caught below, logged and reported with a
            // try-later dialog.
            switch (requestname) {
                case "BAL":
                    rh.gm.LogThis("Bal resp " + response);
                    // "|" is treated like ":" before splitting, so part 1 is used as the currency
                    // and part 3 as the amount: "a|c:b|n" becomes a, c, b, n and shows "n c". A
                    // reply with fewer than four parts throws and ends up in the catch.
                    String[] balanceParts = response.replace("|", ":").split(":");
                    String currency = balanceParts[1];
                    String availableBalance = balanceParts[3] + " " + currency;
                    // The greeting puts two string resources around the stored user name.
                    String loggedUser = getString(R.string.hi) + " " + ps.getUserName()
                            + " " + getString(R.string.your_total_bal);
                    edtBalAcc.setText(balEnqAcc);
                    tvLoggedUser.setText(loggedUser);
                    tvAvailBal.setText(availableBalance);
                    cardBal.setVisibility(View.VISIBLE);
                    lay_acc_bal_details.setVisibility(View.VISIBLE);
                    break;
                case "MINI-STMT":
                    //replace front space
                    response = response.replaceFirst(" ", "");
                    //replace symbol on the message
                    response = response.replace("|", ":");
                    //split response into individual transactions
                    String[] transactions = response.split("~");
                    // The earlier replaceFirst removes only the first space in the reply, wherever
                    // it is; the list is then cleared so a new statement replaces the old rows
                    // instead of adding to them.
                    txtArrayList.clear();
                    for (String transaction : transactions) {
                        // Each transaction is split on ":" and read at fixed slots 1, 3 and 5:
                        // "d:X:n:Y:a:Z" gives date X, description Y and amount Z. A part with
                        // fewer than six fields throws and stops the whole list. The type column
                        // is always the fixed text "CR/DR".
                        String[] fields = transaction.split(":");
                        String date = fields[1];
                        String desc = fields[3];
                        String amt = fields[5];
                        String type = "CR/DR";
                        txtArrayList.add(new TxtClass(date, desc, amt, type));
                    }
                    // A new adapter is built for each reply and given txtArrayList itself, so the
                    // adapter and txtList share that one list.
                    txtAdapter = new TxtAdapter(txtArrayList, getApplicationContext());
                    lstRecentTxt.setAdapter(txtAdapter);
                    lay_recent_trx.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception ex) {
            rh.gm.LogThis("Format Error ► " + ex.getMessage());
            rh.gm.myDialog(this
                    , getString(R.string.alert)
                    , getString(R.string.tryLater));
        }

    }


    //class for adapting recent transactions
    public class TxtAdapter extends BaseAdapter {
        public Context context;
        ArrayList<TxtClass> arrayList;

        //stores the transactions shown by the list
        public TxtAdapter(List<TxtClass> rows, Context context) {
            // Sets the activity's txtList to the list passed in, so the count and every bound row
            // follow that list; arrayList gets its own copy of the rows as they were at
            // construction.
            txtList = rows;
            this.context = context;
            arrayList = new ArrayList<>();
            arrayList.addAll(txtList);
        }

        /**
         * Returns the amount of views in our list.
         */
        @Override
        public int getCount() {
            return txtList.size();
        }

        /**
         * Returns the position itself as the item.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Returns the position itself as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ResourceType")
        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; its TextViews are looked up
            // once and kept in the tag, so reused rows skip the lookups.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.lay_recent_txt, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvDate = view.findViewById(R.id.tvDate);
                viewHolder.tvDesc = view.findViewById(R.id.tvDesc);
                viewHolder.tvTxtAmt = view.findViewById(R.id.tvTxtAmt);
                viewHolder.tvTxtType = view.findViewById(R.id.tvTxtType);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Each bind reads the row at pos from txtList, so pos must be below getCount.
            viewHolder.tvDate.setText(txtList.get(pos).getDate());
            viewHolder.tvDesc.setText(txtList.get(pos).getDescription());
            viewHolder.tvTxtAmt.setText(txtList.get(pos).getAmt());
            viewHolder.tvTxtType.setText(txtList.get(pos).getType());
            return view;
        }


        public class ViewHolder {
            TextView tvDate, tvDesc, tvTxtAmt, tvTxtType;
        }


    }

    /**
     * Starts the Payments screen without finishing this one, so back returns here.
     */
    public void proceedToPayment(View view) {
        startActivity(new Intent(this, Payments.class));
    }


}
