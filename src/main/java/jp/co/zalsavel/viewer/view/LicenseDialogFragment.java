/*
 * Shows a license text in a dialog that cannot be cancelled, chosen by a key string passed through
 * newInstance. In onCreateDialog the key picks both a title string and a raw text resource. The
 * text is split into lines, and a RecyclerView adapter shows one TextView per line, styled by an
 * optional theme attribute. The back and search keys are swallowed, so the dialog closes only
 * through its OK button. The key must be one of the four known values, or building the dialog
 * throws IllegalStateException.
 */
package jp.co.zalsavel.viewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.zalsavel.viewer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseDialogFragment extends DialogFragment
{
    /**
     * Each line of the license text becomes its own row.
     */
    private static final class LicenseLinesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final Context context;
        private final String[] lines;

        public LicenseLinesAdapter(Context context, String raw)
        {
            this.context = context;
            // String.split drops trailing empty strings, so the newline that readRawResource
            // appends after the last line adds no empty row. Blank lines in the middle of the text
            // still appear as empty rows.
            lines = raw.split("\n");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TextView tv = new TextView(context);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed to
            // wrap the TextView.
            return new RecyclerView.ViewHolder(tv)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ((TextView) holder.itemView).setText(lines[position]);
        }

        @Override
        public int getItemCount()
        {
            return lines.length;
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Reads the resource line by line with the platform default charset and appends "\n" after
     * each line. A non-empty result therefore always ends with a newline, whatever line endings
     * the file used.
     */
    private String readRawResource(int resource) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader in = null;
        InputStream stream = null;
        try
        {
            stream = getResources().openRawResource(resource);
            in = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            while ((line = in.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        } finally
        {
            // This runs in finally, so the reader and the stream are closed even when reading
            // throws.
            if (in != null)
            {
                in.close();
            }
            if (stream != null)
            {
                stream.close();
            }
        }
        return sb.toString();
    }

    private String getLicenseText(String license)
    {
        try
        {
            // openssl and relinker share the Apache 2.0 text. Any key added here also needs a
            // branch in getLicenseTitle, since each method throws on keys it does not know.
            if ("openssl".equals(license) || "relinker".equals(license))
            {
                return this.readRawResource(R.raw.apache_2_0_license);
            } else if ("pdfium".equals(license))
            {
                return this.readRawResource(R.raw.bsd_3_clause_license);
            } else if ("material_design_icons".equals(license))
            {
                return this.readRawResource(R.raw.ofl_1_1_license);
            } else
            {
                throw new IllegalStateException("Unknown license.");
            }
        } catch (IOException e)
        {
            // The IOException is wrapped in an unchecked exception, so onCreateDialog does not
            // have to declare it.
            throw new IllegalStateException(e.getMessage(), e);
        }

    }

    private String getLicenseTitle(String license)
    {
        // openssl and relinker get different titles even though they share one text.
        if ("openssl".equals(license))
        {
            return this.getString(R.string.apache_license);
        } else if ("relinker".equals(license))
        {
            return this.getString(R.string.relinker_license);
        } else if ("pdfium".equals(license))
        {
            return this.getString(R.string.bsd_lincense);
        } else if ("material_design_icons".equals(license))
        {
            return this.getString(R.string.ofl_license);
        } else
        {
            throw new IllegalStateException("Unknown license.");
        }
    }

    private RecyclerView createList(Context context)
    {
        // The layout's root view must be a RecyclerView or this cast fails. It is inflated with no
        // parent, and the dialog adds it through setView.
        RecyclerView list = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.dialog_license, null);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(context));
        return list;
    }

    private Context themedContext(Context context)
    {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.md_reference_simple, tv, true);
        // resourceId is 0 when the attribute is not set in the theme or does not resolve to a
        // resource. In that case the context is used without wrapping.
        if (tv.resourceId == 0)
        {
            return context;
        }

        return new ContextThemeWrapper(context, tv.resourceId);
    }

    public static LicenseDialogFragment newInstance(String license)
    {
        LicenseDialogFragment fragment = new LicenseDialogFragment();
        Bundle args = new Bundle();
        // The key is stored in the arguments bundle, so it is still there after the fragment is
        // recreated.
        args.putString("license", license);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is only set when the fragment is created through newInstance. Without it
        // this line throws.
        String lic = getArguments().getString("license");
        String title = this.getLicenseTitle(lic);
        String licenseText = this.getLicenseText(lic);
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The builder uses the activity, while the list and its rows use the themed context.
        Context context = this.themedContext(activity);
        RecyclerView list = this.createList(context);
        list.setAdapter(new LicenseLinesAdapter(context, licenseText));
        builder.setView(list);
        // The fragment's cancelable flag controls the dialog it shows. The key listener below also
        // consumes back and search, so only OK calls dismiss.
        setCancelable(false);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LicenseDialogFragment.this.dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK // total block back key
                        || keyCode == KeyEvent.KEYCODE_SEARCH; // total block search key
            }
        });
        return builder.create();
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog. The window size is set
        // after super.onStart so it applies to the dialog being shown: full width, with height
        // fitting the content.
        if(getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
