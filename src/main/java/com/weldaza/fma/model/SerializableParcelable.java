/*
 * Lets a model class go into a Parcel as one serialized object and come back through a typed
 * CREATOR. Subclasses add nothing to the Parcel themselves. Each one exposes a public static
 * CREATOR built by creator(ItsClass.class).
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A model that goes into a Parcel as its serialized form.
 */
public abstract class SerializableParcelable implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object graph, so every field a subclass holds must be serializable.
        dest.writeSerializable(this);
    }

    /**
     * The CREATOR of a model class.
     */
    protected static <T extends SerializableParcelable> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                // The cast throws ClassCastException if the Parcel holds some other class.
                return type.cast(source.readSerializable());
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // Builds an array of the real element type, so the unchecked cast to T[] holds at
                // run time.
                return (T[]) java.lang.reflect.Array.newInstance(type, size);
            }
        };
    }
}
