package com.weldaza.fma.model.views;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of My Account: its data and which kind of row it is.
 */
public class MyAccountItem<T> {

    /** The kinds of rows; the ordinals are the adapter's view types. */
    public enum MyAccountType {
        /**
         * The ordinals are the view type numbers, so adding or reordering constants changes which
         * layout each kind of row gets.
         */
        ClientInfo, BalanceInfo, AccountService
    }

    private T data;
    private MyAccountType type;

    /** Wraps each of the data in a row of the given kind. */
    public static <X> List<MyAccountItem<?>> createList(List<X> data, MyAccountType type) {
        List<MyAccountItem<?>> items = new ArrayList<>();
        for (X x : data) {
            MyAccountItem<X> item = new MyAccountItem<>();
            item.setData(x);
            item.setType(type);
            items.add(item);
        }
        return items;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public MyAccountType getType() {
        return type;
    }

    public void setType(MyAccountType type) {
        this.type = type;
    }
}
