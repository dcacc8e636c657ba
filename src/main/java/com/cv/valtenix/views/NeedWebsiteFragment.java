/*
 * Shows one button that opens an email draft asking for a website quote. The draft uses a mailto
 * link, a fixed subject and an HTML template body. Any exception while launching is caught and
 * shown as a toast.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valtenix.app.R;

public class NeedWebsiteFragment extends Fragment {
    private void sendQuoteEmail(Context context) {
        try {
            String uriText = "mailto:" + "info@vendor.example";

            // ACTION_SENDTO with a mailto URI limits the handlers to apps that accept mailto
            // links.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Need a Website");
            String htmlBody = "<b>A few words about requirements :</b> <br><br><br><br> <b>Your Budget :</b> <br> <b>Email :</b>";
            // Html.fromHtml turns the template's tags into styled text, so apps that accept styled
            // extras show bold labels and line breaks.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
            startActivity(Intent.createChooser(emailIntent, "GET QUOTE"));
        } catch (Exception ex) {
            Toast.makeText(context, R.string.unable_to_find_email_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.need_website, container, false);
        final Context context = getActivity();
        Button needWebsiteSend = (Button) rootView.findViewById(R.id.need_website_send);
        needWebsiteSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuoteEmail(context);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
