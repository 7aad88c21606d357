/*
 * Shows one Post in full. onCreate reads the Post from the launching intent, assignValues fills in
 * the title, date and header image, and loadContent turns the post's HTML body into a stack of
 * native views inside the post_content layout. loadContent walks every Jsoup element in document
 * order and picks a view by tag name: a TextView for headings, paragraphs, divs, blockquotes and
 * list items, an ImageView for images, a scrollable TableLayout for tables, a WebView for iframes
 * and a VideoView for videos. Text views that can hold links pass through stripUnderlines, which
 * redraws their links without underlines. Each iframe WebView is kept in allWebViews so that
 * onBackPressed can stop and destroy them before the activity closes.
 */
package com.ixdelin.app;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.ixdelin.app.model.Post;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class SinglePostActivity extends AppCompatActivity {
    /**
     * Set once in onCreate from the intent and then read by assignValues and loadContent, neither
     * of which checks it for null.
     */
    private Post post;
    private TextView titleTxt, categoryNameTxt, publishedAtTxt;
    private ImageView featuredImage;
    private ImageButton backButton;
    /**
     * Holds each WebView that loadContent creates for an iframe, in creation order, so that
     * onBackPressed can stop and destroy them; nothing removes entries from it.
     */
    private List<WebView> allWebViews = new ArrayList<>();

    @Override
    public void onBackPressed() {
        if (allWebViews.size() > 0) {
            for (int i = 0; i < allWebViews.size(); i++) {
                allWebViews.get(i).stopLoading();
                allWebViews.get(i).destroy();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_post);
        // The launching intent must carry a Serializable Post under "post"; without it post is
        // null and assignValues throws on its first getter.
        post = (Post) getIntent().getSerializableExtra("post");
        titleTxt = findViewById(R.id.title);
        publishedAtTxt = findViewById(R.id.date_published);
        backButton = findViewById(R.id.back_btn);
        /**
         * INIT IMAGE VIEWS
         */
        featuredImage = findViewById(R.id.single_featured_image);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("BACK BACK BACK");
                // Goes through the overridden onBackPressed, so the iframe WebViews are also
                // released on this path.
                onBackPressed();
            }
        });
        assignValues();
    }

    /**
     * Fills in the header from the Post and then builds the body; loadContent runs last, after the
     * header views are set.
     */
    private void assignValues() {
        titleTxt.setText(post.getTitle());
        publishedAtTxt.setText(post.getHumanDate());
        // Picasso loads asynchronously, resizing the image to 600 by 400 pixels and
        // centre-cropping it to fill the view, so the body below is built without waiting for the
        // image.
        Picasso.get().load(post.getFeaturedImage())
                .resize(600, 400)
                .centerCrop()
                .into(featuredImage);
        loadContent();
    }

    /**
     * Builds the body views from the post's HTML. Each element is tested against every tag branch
     * with separate ifs rather than else-if, but since tag names differ an element matches at most
     * one branch. Most text branches follow one pattern: take the element's HTML without images,
     * remove the literal "&nbsp;" text, render it with Html.fromHtml into a styled TextView,
     * append the view and then pass it to stripUnderlines.
     */
    private void loadContent() {
        List<String> content = new ArrayList<>();
        // Loaded once and reused for every text view in the body, including the error message in
        // the catch block.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/robotoslab_regular_ttf.ttf");
        // Jsoup builds a full document around the fragment, adding html, head and body elements;
        // none of those tags match a branch below.
        Document doc = Jsoup.parse(post.getContent());
        LinearLayout addContentView = findViewById(R.id.post_content);
        // Keeps the added children, such as WebViews and TextViews that hold links, from taking
        // focus inside this container.
        addContentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The root and all its descendants in document order, collected once before the loop.
        // Removing images from an element below detaches them from the tree but not from this
        // list, so each img is still reached and rendered by the img branch as its own view; for
        // example, <p>Text <img src=a></p> yields a TextView showing "Text" followed by an
        // ImageView.
        Elements elements = doc.getAllElements();
        try {
            for (int i = 0; i < elements.size(); i++) {
                Element el = elements.get(i);
                Tag t = el.tag();
                /**
                 * ADD HEADINGS h1 .... h6
                 */
                if(t.getName().matches("h[1-6]{1}")){
                    // select also matches the heading itself, so this is its plain text; inline
                    // tags and links inside the heading are dropped.
                    String heading = el.select(t.getName()).text().replace("&nbsp;", "");
                    TextView headingTxtv = new TextView(this);
                    LinearLayout.LayoutParams headingLparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    headingTxtv.setLayoutParams(headingLparams);
                    headingTxtv.setTextSize(18);
                    headingTxtv.setText(heading);
                    headingTxtv.setPadding(30, 20, 30, 20);
                    headingTxtv.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    headingTxtv.setTypeface(type);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        headingTxtv.setLetterSpacing(0.02f);
                        headingTxtv.setLineSpacing(6, 1.0f);
                    }
                    addContentView.addView(headingTxtv);
                }
                /**
                 * BLOCK QUOTE
                 */
                if (t.getName().equalsIgnoreCase("blockquote")) {
                    // This drops images from the quote's HTML only; as the note on the element
                    // list explains, they still appear after the quote as separate images.
                    el.select("img").remove();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setMargins(20, 50, 20, 50);
                    String tdata;
                    // Elements.html joins the inner HTML of every matched paragraph into one
                    // string, so all paragraphs of a quote land in a single TextView.
                    if (el.select("p") != null && el.select("p").size() > 0) {
                        tdata = el.select("p").html();
                    } else {
                        // With no paragraphs, the contents of the quote's divs are used instead; a
                        // quote holding only bare text gives an empty string here.
                        tdata = el.select("div").html();
                    }
                    // Jsoup writes non-breaking spaces as "&nbsp;" in html(), so removing that
                    // entity drops them from the rendered text.
                    String opData = tdata.replace("&nbsp;", "");
                    TextView data = new TextView(this);
                    data.setLayoutParams(layoutParams);
                    data.setText(Html.fromHtml(opData));
                    data.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    data.setMovementMethod(LinkMovementMethod.getInstance());
                    data.setTextColor(
                            getResources().getColor(R.color.textColorSecondary)
                    );
                    data.setTextSize(18);
                    data.setPadding(30, 20, 30, 20);
                    data.setIncludeFontPadding(false);
                    data.setTypeface(type);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        data.setLetterSpacing(0.02f);
                        data.setLineSpacing(6, 1.0f);
                    }
                    // This call replaces the line spacing set just above, so quote text gets 1 dp
                    // of extra spacing on every API level; at a display density of 3.0 that is 3
                    // pixels instead of 6.
                    data.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), 1f);
                    addContentView.addView(data);
                    content.add(opData);
                    stripUnderlines(data);
                }
                /**
                 * END OF BLOCK QUOTE
                 */
                // Paragraphs inside a blockquote are skipped, because the blockquote branch has
                // already rendered all of them.
                if (t.getName().equalsIgnoreCase("p") && !el.parents().is("blockquote")) {
                    // A paragraph right after a blockquote in the list, outside it, is skipped
                    // when its HTML equals that of the blockquote's paragraphs. The first element
                    // in the list is the document root, so i - 1 is never negative here.
                    if (elements.get(i - 1).tag().getName().equalsIgnoreCase("blockquote")) {
                        // The HTML of the previous blockquote's paragraphs. A paragraph can follow
                        // a blockquote directly in the list only when that quote has no child
                        // elements, so this value is empty here.
                        String prevEl = elements.get(i - 1).select("p").html();
                        String currEl = el.html();
                        // A paragraph whose HTML is exactly "&nbsp;", as in <p>&nbsp;</p>, is
                        // skipped.
                        if (!prevEl.equals(currEl) && !currEl.equals("&nbsp;")) {
                            el.select("img").remove(); // Remove all images in paragraph
                            String data = el.html();
                            String operationData = data.replace("&nbsp;", "");
                            TextView dataView = new TextView(this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            dataView.setLayoutParams(layoutParams);
                            dataView.setText(Html.fromHtml(operationData));
                            dataView.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            dataView.setMovementMethod(LinkMovementMethod.getInstance());
                            dataView.setTextColor(getResources().getColor(R.color.textColorSecondary));
                            dataView.setTextSize(16);
                            dataView.setPadding(30, 20, 30, 20);
                            dataView.setIncludeFontPadding(false);
                            dataView.setTypeface(type);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                dataView.setLetterSpacing(0.02f);
                                dataView.setLineSpacing(6, 1.0f);
                            }

                            addContentView.addView(dataView);
                            content.add(operationData);
                            stripUnderlines(dataView);
                        }
                    } else {
                        el.select("img").remove(); // Remove all images in paragraph
                        String data = el.html();
                        String operationData = data.replace("&nbsp;", "");
                        // Paragraphs made only of non-breaking spaces or only of images end up
                        // empty and add no view; for example, <p>&nbsp;</p> gives "&nbsp;", which
                        // becomes "" after the replacement.
                        if (operationData.length() > 0) {
                            TextView dataView = new TextView(this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            dataView.setLayoutParams(layoutParams);
                            dataView.setText(Html.fromHtml(operationData));
                            dataView.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            dataView.setMovementMethod(LinkMovementMethod.getInstance());
                            dataView.setTextColor(getResources().getColor(R.color.textColorSecondary));
                            dataView.setTextSize(16);
                            dataView.setPadding(30, 20, 30, 20);
                            dataView.setIncludeFontPadding(false);
                            dataView.setTypeface(type);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                dataView.setLetterSpacing(0.02f);
                                dataView.setLineSpacing(6, 1.0f);
                            }
                            addContentView.addView(dataView);
                            content.add(operationData);
                            stripUnderlines(dataView);
                        }

                    }
                }
                /**
                 * CATER FOR DIV
                 */
                if (t.getName().equalsIgnoreCase("div")) {
                    // The same previous-element check as for paragraphs, except that it compares
                    // against the contents of the quote's divs.
                    if (elements.get(i - 1).tag().getName().equalsIgnoreCase("blockquote")) {
                        String prevEl = elements.get(i - 1).select("div").html();
                        String currEl = el.html();
                        // A div that contains paragraphs, list items or other divs is skipped,
                        // because those are rendered by their own branches. Rendering the div as
                        // well would show the text twice.
                        if (!prevEl.equals(currEl) && !currEl.equals("&nbsp;") && el.select("p, li, div div").size() == 0) {
                            el.select("img").remove(); // Remove all images in the div
                            String data = el.html();
                            String operationData = data.replace("&nbsp;", "");
                            TextView dataView = new TextView(this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            dataView.setLayoutParams(layoutParams);
                            dataView.setText(Html.fromHtml(operationData));
                            dataView.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            dataView.setMovementMethod(LinkMovementMethod.getInstance());
                            dataView.setTextColor(getResources().getColor(R.color.textColorSecondary));
                            dataView.setTextSize(16);
                            dataView.setPadding(30, 20, 30, 20);
                            dataView.setTypeface(type);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                dataView.setLetterSpacing(0.02f);
                                dataView.setLineSpacing(6, 1.0f);
                            }
                            addContentView.addView(dataView);
                            content.add(operationData);
                            stripUnderlines(dataView);
                        }
                    } else {
                        el.select("img").remove(); // Remove all images in the div
                        String data = el.html();
                        String operationData = data.replace("&nbsp;", "");
                        // A div with only inline content, such as <div>Hello <b>world</b></div>,
                        // becomes one TextView; an empty div adds nothing.
                        if (operationData.length() > 0 && el.select("p, li, div div").size() == 0) {
                            TextView dataView = new TextView(this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            dataView.setLayoutParams(layoutParams);
                            dataView.setText(Html.fromHtml(operationData));
                            dataView.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            dataView.setMovementMethod(LinkMovementMethod.getInstance());
                            dataView.setTextColor(getResources().getColor(R.color.textColorSecondary));
                            dataView.setTextSize(16);
                            dataView.setPadding(30, 20, 30, 20);
                            dataView.setTypeface(type);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                dataView.setLetterSpacing(0.02f);
                                dataView.setLineSpacing(6, 1.0f);
                            }
                            addContentView.addView(dataView);
                            content.add(operationData);
                            stripUnderlines(dataView);
                        }

                    }
                }

                /**
                 * CATER FOR LIST ITEMS
                 */
                if (t.getName().equalsIgnoreCase("li")) {
                    // text() flattens the item to plain text, so links and inline formatting in
                    // the item are lost, and the text of any nested items is included.
                    String itemData = el.text();
                    // The bullet and the non-breaking space are HTML entities that Html.fromHtml
                    // turns into characters, so an item "Milk" shows as a bullet, a gap and then
                    // "Milk".
                    String listItemStr = "&#8226;&#160; " + itemData;
                    TextView listItem = new TextView(this);
                    LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    listItem.setText(Html.fromHtml(listItemStr));
                    listItem.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    listItem.setTextColor(getResources().getColor(R.color.textColorSecondary));
                    listItem.setTextSize(16);
                    listItem.setPadding(40, 5, 40, 5);
                    // The 30-pixel left margin plus the 40-pixel padding indents items to 70
                    // pixels, past the 30-pixel padding used by paragraphs.
                    layoutParamsList.setMargins(30, 0, 0, 0);
                    listItem.setLayoutParams(layoutParamsList);
                    listItem.setTypeface(type);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        listItem.setLetterSpacing(0.02f);
                        listItem.setLineSpacing(6, 1.0f);
                    }
                    addContentView.addView(listItem);
                    content.add(listItemStr);
                    stripUnderlines(listItem);
                }
                if (t.getName().equalsIgnoreCase("img")) {
                    // select also matches the element itself, so this reads the img's own src; a
                    // missing attribute gives an empty string, which matches neither case below
                    // and leaves the view empty.
                    String urlString = el.select("img").attr("src");
                    ImageView imgContent = new ImageView(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setMargins(0, 30, 0, 30);
                    imgContent.setLayoutParams(layoutParams);
                    // With a MATCH_PARENT width and adjustViewBounds, the height follows the
                    // image's aspect ratio once the image is set.
                    imgContent.setAdjustViewBounds(true);
                    imgContent.setPadding(0, 0, 0, 0);
                    // The scheme is matched anywhere in the string, not only at the start. A src
                    // without it is decoded only as an inline data URI; any other src, such as a
                    // relative path, leaves the ImageView empty.
                    if (urlString.contains("http://") || urlString.contains("https://")) {
                        Picasso.get().load(urlString).into(imgContent);
                    } else if (urlString.startsWith("data:")) {
                        // Inline data URI: decode the base64 part after the comma
                        byte[] imageByteArray = Base64.decode(urlString.split(",")[1], Base64.DEFAULT);
                        imgContent.setImageBitmap(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));
                    }
                    addContentView.addView(imgContent);
                }
                if (t.getName().equalsIgnoreCase("table")) {

                    // The table is wrapped in a HorizontalScrollView so that a table wider than
                    // the screen scrolls sideways instead of being squeezed.
                    HorizontalScrollView tableViewPort = new HorizontalScrollView(this);
                    FrameLayout.LayoutParams tabLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tableViewPort.setLayoutParams(tabLayoutParams);
                    tableViewPort.setFillViewport(true);
                    tableViewPort.setPadding(30, 20, 30, 20);

                    // All descendants of the table in document order; only tr elements become
                    // rows, whether they sit under thead, tbody or directly under table.
                    Elements rows = el.getAllElements();
                    TableLayout table = new TableLayout(this);
                    LinearLayout.LayoutParams lparamst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    table.setLayoutParams(lparamst);
                    System.out.println("Elements length : " + rows.size());
                    // Loaded once per table, before its rows are walked.
                    Typeface typeRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
                    for (Element row : rows) {
                        if (row.tag().getName().equalsIgnoreCase("tr")) {
                            // The row itself and each of its descendants. Each th or td becomes a
                            // cell; the LinearLayout made for any other element has no child and
                            // is dropped.
                            Elements td = row.getAllElements();

                            TableRow tRow = new TableRow(this);
                            tRow.setOrientation(LinearLayout.VERTICAL);
                            TableRow.LayoutParams l = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                            tRow.setLayoutParams(l);
                            // Each cell paints its own background, so the row colour shows only
                            // through this 2-pixel bottom padding, which draws a thin rule under
                            // every row.
                            tRow.setPadding(0, 0, 0, 2);
                            tRow.setBackgroundColor(getResources().getColor(R.color.textColorLight));
                            for (Element e : td) {
                                Tag tag = e.tag();
                                LinearLayout linearLayout = new LinearLayout(this);
                                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.setBackgroundColor(getResources().getColor(R.color.windowBackground));
                                if (tag.getName().equalsIgnoreCase("th") || tag.getName().equalsIgnoreCase("td")) {
                                    String tdString = e.html();
                                    System.out.println("TD: " + tdString);
                                    Spanned tableSpan = Html.fromHtml(tdString);
                                    TextView tdContent = new TextView(this);
                                    LinearLayout.LayoutParams layoutParamsFortd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tdContent.setLayoutParams(layoutParamsFortd);
                                    tdContent.setText(tableSpan);
                                    tdContent.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
                                    tdContent.setMovementMethod(LinkMovementMethod.getInstance());
                                    tdContent.setTextColor(getResources().getColor(R.color.textColorSecondary));
                                    tdContent.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    tdContent.setTextSize(15);
                                    tdContent.setPadding(10, 10, 10, 10);
                                    tdContent.setTypeface(type);
                                    tRow.setWeightSum(1);
                                    // This later call replaces the typeface set a few lines
                                    // earlier, so cells use Roboto Regular rather than the body
                                    // font.
                                    tdContent.setTypeface(typeRegular);
                                    linearLayout.addView(tdContent);
                                }
                                if (linearLayout.getChildCount() > 0)
                                    tRow.addView(linearLayout);
                            }
                            table.addView(tRow);
                        }
                    }
                    tableViewPort.addView(table);
                    addContentView.addView(tableViewPort);
                }
                if (t.getName().equalsIgnoreCase("iframe")) {
                    String src = el.select("iframe").attr("src");
                    // A protocol-relative source loads over https, e.g. "//host/path" becomes
                    // "https://host/path".
                    if (src.startsWith("//")) {
                        // A src that is already absolute, or that is relative, is left as it is.
                        src = "https:" + src;
                    }
                    final WebView mWebView = new WebView(this);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            getScreenWidth(), 400
                    );
                    mWebView.setLayoutParams(params);
                    // JavaScript is turned on for the embedded page, while each kind of file
                    // access is turned off.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.getSettings().setAllowFileAccess(false);
                    mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                    mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    mWebView.getSettings().setLoadWithOverviewMode(true);
                    mWebView.getSettings().setUseWideViewPort(true);
                    // Every embed is requested with this fixed mobile user agent.
                    mWebView.getSettings().setUserAgentString("Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                    mWebView.loadUrl(src);
                    mWebView.setWebChromeClient(new WebChromeClient());
                    // Once a WebViewClient is set, links followed inside the frame load in this
                    // WebView instead of being handed to another app.
                    mWebView.setWebViewClient(new WebViewClient());
                    System.out.println("WEB VIDEO URL: " + src);
                    mWebView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keycode, KeyEvent event) {
                            // When this WebView receives the back key, it calls the activity's
                            // onBackPressed, which destroys this WebView and every other one, and
                            // then consumes the key.
                            if (keycode == KeyEvent.KEYCODE_BACK) {
                                onBackPressed();
                                return true;
                            }
                            return false;
                        }
                    });
                    // Registered here so that onBackPressed can release it.
                    allWebViews.add(mWebView);
                    TextView spaceTopTv = new TextView(this);
                    TextView spaceBottomTv = new TextView(this);
                    LinearLayout.LayoutParams spaceLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    spaceTopTv.setLayoutParams(spaceLP);
                    // Each spacer holds a single line break, which leaves one blank line above and
                    // below the frame.
                    Spanned spanHTML = Html.fromHtml("<br>");
                    spaceBottomTv.setLayoutParams(spaceLP);
                    spaceTopTv.setText(spanHTML);
                    spaceBottomTv.setText(spanHTML);
                    addContentView.addView(spaceTopTv);
                    addContentView.addView(mWebView);
                    addContentView.addView(spaceBottomTv);
                }
                if (t.getName().equalsIgnoreCase("video")) {
                    RelativeLayout videoHolder = new RelativeLayout(this);
                    // Inflated against videoHolder without being attached, so the root receives
                    // RelativeLayout params from the layout file before it is added below.
                    RelativeLayout videoContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.video_holder, videoHolder, false);
                    // The video's own src is used, else that of its first source element with one.
                    String videoLink = el.select("video, source").attr("src");
                    int queryStart = videoLink.indexOf("?");
                    // Drops the query string, so "clip.mp4?t=10" becomes "clip.mp4"; an empty link
                    // stays empty.
                    if (queryStart >= 0) {
                        videoLink = videoLink.substring(0, queryStart);
                    }
                    videoHolder.setPadding(0, 30, 0, 30);
                    System.out.println("VIDEO URL " + videoLink);
                    VideoView videoView = videoContainer.findViewById(R.id.video_holder);
                    ImageView playVideo = videoContainer.findViewById(R.id.play_video);

                    playVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the overlay hides it and starts playback; the
                            // MediaController provides the controls after that.
                            playVideo.setVisibility(View.INVISIBLE);
                            videoView.start();
                        }
                    });
                    MediaController mediaController = new MediaController(this);
                    // The play button is 100 by 100 pixels and centred over the video.
                    RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(100, 100);
                    playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    playVideo.setLayoutParams(playButtonParams);
                    videoView.setLayoutParams(new RelativeLayout.LayoutParams(
                            getScreenWidth(), 400
                    ));
                    videoView.setMediaController(mediaController);
                    // Spaces are percent-encoded before parsing, so "my clip.mp4" becomes
                    // "my%20clip.mp4"; other characters pass through unchanged.
                    videoView.setVideoURI(Uri.parse(videoLink.replace(" ", "%20")));
                    videoView.requestFocus();
                    videoHolder.addView(videoContainer);
                    addContentView.addView(videoHolder);
                }

            }
        } catch (Exception ex) {
            // Reached from any exception in the loop, which stops the walk at the failing element.
            // Views already added stay on screen, and this single message is appended after them.
            Crashlytics.log(1, "SINGLE_POST", ex.getMessage());
            System.out.println("ERROR LOAD CONTENT: " + ex.getMessage());
            TextView dataView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            String message = "Oopps..something went wrong.";
            dataView.setLayoutParams(layoutParams);
            dataView.setText(message);
            dataView.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));
            dataView.setMovementMethod(LinkMovementMethod.getInstance());
            dataView.setTextColor(getResources().getColor(R.color.textColorSecondary));
            dataView.setTextSize(16);
            dataView.setPadding(30, 20, 30, 20);
            dataView.setTypeface(type);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dataView.setLetterSpacing(0.02f);
                dataView.setLineSpacing(6, 1.0f);
            }
            addContentView.addView(dataView);
            content.add(message);
        }
    }

    public static int getScreenWidth() {
        // Reads the width of the whole display in pixels from the system resources rather than
        // this window's size; the iframe and video branches size their views with it.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * URLSpan is Parcelable, so lint expects subclasses to declare a CREATOR; this annotation
     * silences that check. The subclass keeps the URL and the click behaviour and changes only how
     * the link is drawn.
     */
    @SuppressLint("ParcelCreator")
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the link colour and the underline; clearing the underline afterwards
            // keeps the colour.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Must run after the TextView's text is set, because it rebuilds whatever text the view holds
     * at that moment. Each URLSpan is replaced over the same range by a URLSpanNoUnderline for the
     * same URL; text without links is set back unchanged.
     */
    private void stripUnderlines(TextView c) {
        Spannable s = new SpannableString(c.getText());
        // getSpans returns an array, so removing and adding spans inside the loop does not disturb
        // the iteration.
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        // The view receives the rebuilt copy; the new spans are still URLSpans, so a
        // LinkMovementMethod set on the view keeps them clickable.
        c.setText(s);
    }

}
