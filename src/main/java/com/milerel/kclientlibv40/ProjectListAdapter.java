package com.milerel.kclientlibv40;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pt.soldenix.SmartScan.R;

/**
 * Rows come from two parallel arrays indexed by position; imageUris must be at least as long as
 * projectNames, or building a row throws.
 */
public class ProjectListAdapter extends ArrayAdapter {
    private final Context context;
    private final String[] imageUris;
    private final String[] projectNames;

    /**
     * Returns the project name at the index rather than the stored row object.
     */
    @Override
    public Object getItem(int index) {
        return getProjectName(index);
    }

    public ProjectListAdapter(Context context, String[] imageUris, String[] projectNames) {
        // call the superclass constructor
        super(context, R.layout.projectlistitem, projectNames);

        // set fields
        this.context = context;
        this.imageUris = imageUris;
        this.projectNames = projectNames;
    }


    /**
     * Inflates a fresh row every call and ignores convertView, so no row views are recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get reference to the inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // create the view from the layout file
        View rowView = inflater.inflate(R.layout.projectlistitem, parent, false);

        // get references to UI elements
        TextView textView = (TextView) rowView.findViewById(R.id.projectNameTextView);
        ImageView imageView = (ImageView)rowView.findViewById(R.id.projectIconImageView);

        // set text and image Uri (if any)
        textView.setText(projectNames[position]);
        // An empty URI selects the default icon; a null entry throws here.
        if (imageUris[position].equals("")) {

            // use the default launcher icon
            imageView.setImageResource(R.drawable.ic_launcher_k);

        } else {

            // use the image at the specified uri
            imageView.setImageURI(Uri.parse(imageUris[position]));
        }

        // return the row view
        return rowView;
    }


    public String getProjectName(int index) {
        return projectNames[index];
    }
}
