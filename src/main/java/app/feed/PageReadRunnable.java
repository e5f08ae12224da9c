package app.feed;

import android.webkit.ValueCallback;

import app.chundu.yug.MainActivity;

import org.json.JSONTokener;

/**
 * Runs JavaScript in the current tab for the AI dialog, chosen by kind: 0 page text, 1 submit the
 * page's form, 2 the form fields as JSON. The script's result comes back to this object as a
 * ValueCallback and goes to the page's callback cb.
 */
public final class PageReadRunnable implements Runnable, ValueCallback<String> {
    /** Title, address and visible text of a page, cut to 20000 characters. */
    static final String PAGE_TEXT_JS = "(function(){var b=document.body?document.body.innerText:'';"
            + "return (document.title+'\\n'+location.href+'\\n\\n'+b).substring(0,20000);})()";
    // The form holding the focused field, else the first form with a field to fill.
    static final String SUBMIT_JS = "(function(){var a=document.activeElement,f=a&&a.form;"
            + "if(!f){var fs=document.forms;for(var i=0;i<fs.length&&!f;i++)if(fs[i].querySelector('input,textarea,select'))f=fs[i];}"
            + "if(!f)return 'No form on this page.';if(f.requestSubmit)f.requestSubmit();else f.submit();return 'Submitted.';})()";
    // Named, visible fields only; password fields are left out, a checkbox reads as ticked or not
    // and a radio group as its ticked radio, so Fill of the list changes nothing.
    static final String FIELDS_JS = "(function(){var o=[],e=document.querySelectorAll('input,select,textarea');"
            + "for(var i=0;i<e.length&&o.length<100;i++){var x=e[i],t=(x.type||x.tagName).toLowerCase();"
            + "if(!x.name||/^(hidden|submit|button|image|reset|file|password)$/.test(t)||t=='radio'&&!x.checked)continue;"
            + "var l=x.labels&&x.labels.length?x.labels[0].innerText:(x.placeholder||'');"
            + "o.push({name:x.name,type:t,value:t=='checkbox'?x.checked:x.value,label:l});}return JSON.stringify(o);})()";

    public final int kind;
    public final long cb;
    public final JsBridge bridge;

    public PageReadRunnable(int kind, long cb, JsBridge bridge) {
        this.kind = kind;
        this.cb = cb;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        TabState tab = ((MainActivity) bridge.host.activity).currentTab;
        if (tab == null || tab.webView == null || tab.localPage) {
            bridge.host.postToUi(cb, false, "No page is open.");
            return;
        }
        tab.webView.evaluateJavascript(kind == 0 ? PAGE_TEXT_JS : kind == 1 ? SUBMIT_JS : FIELDS_JS, this);
    }

    @Override
    public final void onReceiveValue(String value) {
        bridge.host.postToUi(cb, true, decode(value));
    }

    /** The WebView hands a script's result over JSON-encoded: a string comes quoted, null as "null". */
    public static String decode(String value) {
        if (value == null) return "";
        try {
            Object decoded = new JSONTokener(value).nextValue();
            return decoded == null || decoded == org.json.JSONObject.NULL ? "" : decoded.toString();
        } catch (Exception e) {
            return value;
        }
    }
}
