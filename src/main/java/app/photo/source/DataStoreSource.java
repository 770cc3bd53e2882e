/*
 * Describes a data-store image by id, name, user pair and numeric permission. It has no local
 * data: openStream and loadThumbnail return null and exists always returns true. toBundle stores
 * the fields under keys with a dataStore prefix and turns permission into an enum name.
 */
package app.photo.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.gallery.StringPair;

import com.quanevex.brilera.web.WebService;

import java.io.InputStream;

public class DataStoreSource extends ImageSource {

    public String id;
    public StringPair user;
    public String name;
    public int permission;

    public DataStoreSource(String id, String name, StringPair user, int permission)
    {
        this.id = id;
        this.user = user;
        this.name = name;
        this.permission = permission;
    }

    @Override
    public Bundle toBundle() {
		Bundle data = new Bundle();
        data.putString("dataStoreId", id);
        data.putString("dataStoreName", name);
        data.putSerializable("dataStoreUser", user);
        // permission counts from 1: the value 1 maps to the first WebService.Permission constant,
        // so it must lie between 1 and the number of constants.
        data.putString("dataStorePerm", WebService.Permission.values()[permission - 1].name());
		return data;
	}

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public boolean exists(Context context)
    {
        return true;
    }

    @Override
    public Bitmap loadThumbnail(Context context, int region)
    {
        return null;
    }

    @Override
    public InputStream openStream(Context context)
    {
        return null;
    }

}
