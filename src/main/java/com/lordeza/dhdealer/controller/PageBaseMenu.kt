/*
 * Base activity that gives subclass screens a toolbar with a navigation drawer showing the
 * signed-in employee, a branch picker and logout. A subclass calls setupBaseMenu after setting its
 * layout in onCreate; that call initialises preferences, crash reporting and the endpoint, builds
 * the drawer toggle and fills the drawer from AppPreferences and Singleton. When Singleton holds
 * no branches, it fetches the employee record, logs out an inactive employee or one whose
 * password-reset time changed, and otherwise stores the record and refreshes the drawer. The
 * chosen branch lives in Singleton.currentBranch, mirrored in selectedBranch, and logout
 * deactivates the device token, clears stored state and opens PageLogin.
 */
package com.lordeza.dhdealer.controller

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.crashlytics.android.Crashlytics
import com.lordeza.dhdealer.AppPreferences
import com.lordeza.dhdealer.Endpoint
import com.lordeza.dhdealer.R
import com.lordeza.dhdealer.enums.BranchStatus
import com.lordeza.dhdealer.enums.Env
import com.lordeza.dhdealer.enums.Status
import com.lordeza.dhdealer.helper.AppInformation
import com.lordeza.dhdealer.helper.HelperAPI
import com.lordeza.dhdealer.model.Branch
import com.lordeza.dhdealer.model.Employee
import com.lordeza.dhdealer.model.Singleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

import io.fabric.sdk.android.Fabric

open class PageBaseMenu : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both lateinit fields are assigned in setupActionBarDrawer, so setupBaseMenu must run in
     * onCreate before onPostCreate or onConfigurationChanged touches toggle, otherwise an
     * UninitializedPropertyAccessException is thrown.
     */
    private lateinit var drawer: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * Index 0 in the branch dialog and the branch restored on logout; id 0 is not one of the
     * fetched branches.
     */
    private val branchDefault = Branch(id = 0, name = "แสดงสาขาทั้งหมด")
    /**
     * Captured from Singleton when the activity is constructed and afterwards changed only through
     * setBranch.
     */
    private var selectedBranch = Singleton.currentBranch

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Matches the drawer indicator to the drawer's restored open or closed state once the view
        // hierarchy exists.
        toggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        toggle.onConfigurationChanged(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Lets the toggle consume the home button so it opens or closes the drawer instead of
        // acting as up navigation.
        if (toggle.onOptionsItemSelected(item)) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.menu_item_email)?.title = "user@mail.example"
        menu?.findItem(R.id.menu_item_branch)?.title = selectedBranch.name
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Only these two items react to a tap; any other item falls through and the selection
            // is still reported as handled.
            R.id.menu_item_branch -> showDialogBranch()
            R.id.menu_item_logout -> showDialogLogout()
        }

        return true
    }

    fun setupBaseMenu(context: Context, title: String) {

        AppPreferences.init(context)
        Fabric.with(context, Crashlytics())
        Endpoint.init(context)

        // The employee fetch runs only while Singleton has no branches, so screens opened after a
        // successful load reuse the cached data.
        if (Singleton.branches.isEmpty()) {
            callAPIGetEmployeeInfo()
        }

        setupActionBarDrawer(title)
        setupNavigationView()
    }

    /**
     * which 0 is the "all branches" entry; any other index is shifted by one into the active
     * branches the dialog lists, e.g. which = 2 selects the second active branch.
     */
    open fun triggerBranchChange(which: Int) {
        val branch = if (which == 0) {
            branchDefault
        } else {
            // Filters with the same condition and order that showDialogBranch uses to build its
            // list, so the index lines up with the row the user tapped.
            Singleton.branches.filter { it.status == BranchStatus.Active }[which - 1]
        }
        setBranch(branch)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val menuItemBranch = navigationView.menu.findItem(R.id.menu_item_branch)
        // Only the drawer item is retitled here; the options-menu title follows selectedBranch the
        // next time that menu is created.
        menuItemBranch.title = selectedBranch.name
    }

    private fun callAPIGetEmployeeInfo() {

        val id = AppPreferences.employee.id

        HelperAPI().setupBaseAPI()

        // The callback runs after the request completes and hands the result to
        // apiBranchResponseWith, which may log out or redraw the drawer.
        Fuel.get("/api/v2/employees/$id").responseJson { _, _, result ->
            apiBranchResponseWith(result)
        }
    }

    private fun setupActionBarDrawer(title: String) {

        val toolbar = findViewById<Toolbar>(R.id.toolbar_main)
        toolbar.title = title
        setSupportActionBar(toolbar)

        drawer = findViewById(R.id.drawer_layout)
        toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // Registering the toggle as a drawer listener keeps the hamburger icon animating with the
        // drawer.
        drawer.addDrawerListener(toggle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun setupNavigationView() {
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        setupNavigationViewHeader()
        setupNavigationViewMenu()
        navigationView.setNavigationItemSelectedListener(this)
    }

    private fun setupNavigationViewHeader() {
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerView = navigationView.getHeaderView(0)
        val textViewNavigationHeader = headerView.findViewById<TextView>(R.id.nav_header_textView)
        val imageViewNavigationHeader = headerView.findViewById<ImageView>(R.id.nav_header_imageView)
        textViewNavigationHeader.text = AppPreferences.employee.fullName
        // A null avatar thumb leaves the placeholder image in the header.
        Picasso.get()
            .load(AppPreferences.employee.avatar?.thumb)
            .placeholder(R.drawable.placeholder_image_profile)
            .into(imageViewNavigationHeader)

    }

    private fun setupNavigationViewMenu() {
        val navigationView = findViewById<NavigationView>(R.id.nav_view)

        val menuItemEmail = navigationView.menu.findItem(R.id.menu_item_email)
        val menuItemRole = navigationView.menu.findItem(R.id.menu_item_role)
        val menuItemBranch = navigationView.menu.findItem(R.id.menu_item_branch)
        val menuItemAppVersion = navigationView.menu.findItem(R.id.menu_item_app_version)

        menuItemEmail.title = AppPreferences.employee.email
        menuItemRole.title = AppPreferences.employee.role

        val branchActive  = Singleton.branches.filter { it.status == BranchStatus.Active }
        // The branch picker is hidden unless there are at least two active branches to choose
        // between.
        menuItemBranch.isVisible = branchActive.size > 1
        menuItemBranch.title = Singleton.currentBranch.name

        // Only Production and Staging get a version title; any other environment keeps the title
        // defined in the menu resource.
        when (Endpoint.getEndpoint()) {
            Env.Production -> menuItemAppVersion.title = AppInformation().fullVersionNumber()
            Env.Staging -> menuItemAppVersion.title = AppInformation().fullVersionNumber() + " staging"
            else -> {
            }
        }
    }

    private fun apiBranchResponseWith(result: Result<FuelJson, FuelError>) {

        try {
            // Result.get throws the FuelError on a failed request, so network failures and
            // unparsable JSON both end in the catch block.
            val dataJson = result.get().obj()
            val employee  = Employee(dataJson)

            if (employee.status == Status.InActive) {
                logout()
                return
            }

            // A reset time that differs from the stored one means the password was reset
            // elsewhere, so this session is ended; a null reset time never forces logout.
            if (employee.resetPasswordSentAt != null) {
                if (employee.resetPasswordSentAt != AppPreferences.employee.resetPasswordSentAt) {
                    logout()
                    return
                }
            }

            // save to local storage
            AppPreferences.setupWith(employee)

            // save to singleton
            Singleton.set(employee)

            // setup ui
            setupNavigationView()

        } catch (exception: Exception) {
            Toast.makeText(this, exception.message, Toast.LENGTH_SHORT).show()
            // Shows the error and issues the same request again, so the fetch repeats after each
            // failed attempt.
            callAPIGetEmployeeInfo()
        }


    }

    private fun showDialogBranch() {
        val branchActive  = Singleton.branches.filter { it.status == BranchStatus.Active }
        val branchNames = branchActive.map { branch -> branch.name }.toMutableList()
        branchNames.add(0, branchDefault.name)
        // Shifted by one for the "all branches" row; a selected branch not in the active list
        // gives indexOf of -1 and so index 0, e.g. after choosing "all branches".
        val selectedIndex = branchActive.indexOf(selectedBranch) + 1

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("เลือกสาขา")
        dialog.setSingleChoiceItems(branchNames.toTypedArray(), if (selectedIndex == -1) 0 else selectedIndex) { dialogInterface, which ->
            triggerBranchChange(which)
            dialogInterface.dismiss()
        }
        dialog.create().show()
    }

    private fun showDialogLogout() {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage("คุณต้องการออกจากระบบ ใช่หรือไม่")
        val listener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                // Only the positive button acts; the negative button shares the listener but just
                // dismisses the dialog.
                DialogInterface.BUTTON_POSITIVE -> {
                    setBranch(branchDefault)
                    logout()
                }
            }
        }

        dialog.setPositiveButton("ใช่", listener)
        dialog.setNegativeButton("ยกเลิก", listener)
        val alert = dialog.create()
        alert.show()


    }

    private fun setBranch(branch: Branch) {
        Singleton.currentBranch = branch
        this.selectedBranch = Singleton.currentBranch
    }

    private fun logout() {
        // Must run before clearEmployee, because the deactivate parameters read the employee id
        // and FCM token from AppPreferences when the request is built.
        callAPIDeactivateDeviceToken()
        AppPreferences.clearEmployee()
        Singleton.reset()
        changePage()
    }

    private fun changePage() {
        val intent = Intent(this, PageLogin::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack so Back from the login page cannot
        // return to it.
        finish()
    }

    private fun getDeactivateParams(): List<Pair<String, Any?>> {
        val parameters = mutableListOf<Pair<String, Any?>>()
        parameters.add("user_id" to AppPreferences.employee.id)
        parameters.add("token" to AppPreferences.getFCMToken())
        return parameters
    }

    private fun callAPIDeactivateDeviceToken() {
        HelperAPI().setupBaseAPI()

        // Success needs no handling; a failure only shows a toast, and logout has already
        // continued without waiting for the reply.
        Fuel.put("/api/v2/device_tokens/deactivate", getDeactivateParams())
            .responseJson { _, _, result ->
                result.fold(success = {

                }, failure = { error ->
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                })
            }
    }
}
