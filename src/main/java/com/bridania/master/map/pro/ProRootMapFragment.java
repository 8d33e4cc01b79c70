package com.bridania.master.map.pro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridania.master.R;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.map.basic.BasicMapFragment;
import com.bridania.master.util.BundleChecker;
import com.bridania.master.view.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the pro maps. With no map renderer here, it shows the configuration's map image the way
 * BasicMapFragment does (the cached copy, else the bundled one), else the empty view; pins, the
 * location dot and KML layers are not drawn.
 */
public class ProRootMapFragment extends BaseFragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ProRootMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_basic_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The configuration must be in the arguments under BasicMapFragment's key.
        MapConfiguration config = BundleChecker.getExtraOrThrow(BasicMapFragment.ARG_MAP_CONFIGURATION, MapConfiguration.class, getArguments());
        // Same layout as MapUpdater uses, relative to both the cache and the assets. For example,
        // app 5, update key "u", local key "l" and folder "img" give maps/5/u/l/img.
        String path = "maps" + File.separator + config.getAppId() + File.separator + config.getUpdateKey()
                + File.separator + config.getLocalKey() + File.separator + config.getImageResourceFolder();
        // decodeFile returns null for a missing or undecodable file, which falls through to the
        // bundled copy.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(getActivity().getCacheDir(), path).getPath());
        if (bitmap == null) {
            try (InputStream in = getActivity().getAssets().open(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // Neither copy exists: the empty view stays.
            }
        }
        // Only a decoded image replaces the empty view.
        if (bitmap != null) {
            TouchImageView image = (TouchImageView) view.findViewById(R.id.map_image);
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.map_basic_empty).setVisibility(View.GONE);
        }
    }

    public interface Callback {
        View getDrawerRight();
    }

    public interface ProMapUpdateListener {
        void onProUpdateCompleted(MapConfiguration newConfiguration);
    }
}
