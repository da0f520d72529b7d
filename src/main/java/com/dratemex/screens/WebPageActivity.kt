/*
 * Shows either a web address or server-supplied HTML in a WebView, chosen by intent extras. init
 * requires "title" and "page". When page is "url", the title string is loaded as the address with
 * JavaScript enabled. Otherwise the page key goes to WebPageViewModel, and the returned content is
 * rendered as HTML. The status bar is tinted with the primary colour, using window inset padding
 * on API 35 and above.
 */
package com.dratemex.screens

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.dratemex.R
import com.dratemex.databinding.ActivityWebPageBinding
import com.dratemex.view_model.WebPageViewModel

class WebPageActivity : AppCompatActivity() {
    lateinit var binding: ActivityWebPageBinding
      private lateinit var webPageViewModel: WebPageViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_web_page)
        init()
        setStatusBarColor(window, ContextCompat.getColor(this, R.color.colorPrimary))

    }

    private fun init() {
        binding.ivBack.setOnClickListener { finish() }
        // Both extras are required, and !! throws if either is absent.
        val title = intent.getStringExtra("title")!!
        val page = intent.getStringExtra("page")!!
        binding.tvHeader.setText(title)
         // The "chart" extra overrides the header whatever the title was.
         if(intent.hasExtra("chart")){
             binding.tvHeader.setText("Game Chart")
         }
         // In "url" mode the title extra doubles as the address to load.
         if (page=="url"){
             loadurl(title)
         }else{
             getWebPageDetails(page)
         }
    }

    override fun onBackPressed() {
        super.onBackPressed()
       finish()
    }

    private fun getWebPageDetails(page: String) {
        binding.progressBar.visibility=View.VISIBLE
        // The view model is created only on the HTML path.
        webPageViewModel= WebPageViewModel(application)
        val data=webPageViewModel.page(page)
        data.observe(this){
            // The spinner hides on any result, and a null or unsuccessful response leaves the
            // WebView empty.
            binding.progressBar.visibility=View.GONE
            if (it!=null){
                if (it.success){
                      val content=it.params.content
                    // With a null base URL, relative links in the content have no real page to
                    // resolve against.
                    binding.webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)

                }

            }
        }
    }

    private fun loadurl(url: String) {

        // A plain WebViewClient keeps clicked links inside this WebView instead of passing them to
        // another app.
        binding.webView.setWebViewClient(WebViewClient())

        val webSettings = binding.webView.getSettings()
        //Enable Java script
        webSettings.setJavaScriptEnabled(true);

        //Load url in webView
        binding.webView.loadUrl(url);
    }

    fun setStatusBarColor(window: Window, color: Int) {
        // From API 35 apps draw edge to edge, so the decor view is padded by the status bar inset
        // and its primary background fills that strip. Older versions set the status bar colour
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15 (API level 35)
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(R.color.colorPrimary)
                view.setBackgroundResource(R.color.colorPrimary)
                view.setPadding(0, statusBarInsets.top, 0, 0)
                // The insets are returned unchanged so child views still receive them.
                insets
            }
        } else {
            window.statusBarColor = color
        }
    }

}
