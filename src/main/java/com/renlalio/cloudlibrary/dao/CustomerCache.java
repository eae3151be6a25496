/*
 * Holds six static customer lists that screens keep references to, so the lists are never
 * replaced, only cleared and refilled by reloadAll. reloadAll reads both stored lists through
 * CustomerDao, splits them into groups and refills them on the main thread. When called from
 * another thread, it posts the refill there instead. Work queued by addCustomerAsync and
 * reloadAllAsync runs one task at a time on a single background thread, and every CustomerDao
 * write triggers reloadAll.
 */
package com.renlalio.cloudlibrary.dao;

import android.os.Handler;
import android.os.Looper;

import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.MeasureTipContent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The customer groups the home screen's tabs show. Each getter returns the same live list every
 * time; CustomerDao reloads them after each change, refilling them on the main thread where the
 * screens read them. The async work runs in order on one background thread.
 */
public class CustomerCache {

    /** The message reloadAllAsync sends when the groups are current. */
    public static final int MSG_RELOADED = 9;

    private static final CustomerCache instance = new CustomerCache();
    /**
     * One thread, so an add queued before a reload is stored before that reload reads the files.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final List<Customer> tempCustomers = new ArrayList<Customer>();
    private static final List<Customer> pendingCustomers = new ArrayList<Customer>();
    private static final List<Customer> processedCustomers = new ArrayList<Customer>();
    private static final List<Customer> otherCustomers = new ArrayList<Customer>();
    private static final List<Customer> recentCustomers = new ArrayList<Customer>();
    private static final List<Customer> recentTempCustomers = new ArrayList<Customer>();

    private List<MeasureTipContent> measureTipContents = new ArrayList<MeasureTipContent>();

    static {
        // The lists are declared above this block, so they exist when reloadAll fills them on
        // first class load.
        reloadAll();
    }

    public static CustomerCache getInstance() {
        return instance;
    }

    public static List<Customer> getTempCustomers() {
        return tempCustomers;
    }

    public static List<Customer> getPendingCustomers() {
        return pendingCustomers;
    }

    public static List<Customer> getProcessedCustomers() {
        return processedCustomers;
    }

    public static List<Customer> getOtherCustomers() {
        return otherCustomers;
    }

    /** The server's customers opened on this phone (last access time set). */
    public static List<Customer> getRecentCustomers() {
        return recentCustomers;
    }

    public static List<Customer> getRecentTempCustomers() {
        return recentTempCustomers;
    }

    public void setMeasureTipContents(List<MeasureTipContent> measureTipContents) {
        this.measureTipContents = measureTipContents;
    }

    /** Stores the customer (in the temp list when it is temporary) off the main thread. */
    public static void addCustomerAsync(final Customer customer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CustomerDao.addCustomer(customer);
            }
        });
    }

    /** Reloads the groups off the main thread, then sends MSG_RELOADED to handler. */
    public static void reloadAllAsync(final Handler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                reloadAll();
                // The refill was posted to the main looper just before this, so a handler on the
                // main thread gets the message after the lists are refilled.
                handler.sendEmptyMessage(MSG_RELOADED);
            }
        });
    }

    /** Reads the stored customers and refills the groups on the main thread. */
    static void reloadAll() {
        // Both files are read on the calling thread; only the list updates move to the main
        // thread, where the screens read them.
        final List<Customer> temp = CustomerDao.getTempCustomers();
        final List<Customer> all = CustomerDao.getAllCustomers();
        Runnable refill = new Runnable() {
            @Override
            public void run() {
                refill(tempCustomers, temp);
                refill(pendingCustomers, CustomerDao.filterPending(all));
                refill(processedCustomers, CustomerDao.filterProcessed(all));
                refill(otherCustomers, CustomerDao.filterOther(all));
                // recentCustomers comes from the server's list and recentTempCustomers from the
                // temp list, each keeping the customers with a positive last access time.
                refill(recentCustomers, filterAccessed(all));
                refill(recentTempCustomers, filterAccessed(temp));
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refill.run();
        } else {
            new Handler(Looper.getMainLooper()).post(refill);
        }
    }

    /**
     * Clearing and refilling in place keeps the same list object, so code holding a list from a
     * getter sees the new content.
     */
    private static void refill(List<Customer> group, List<Customer> customers) {
        group.clear();
        group.addAll(customers);
    }

    private static List<Customer> filterAccessed(List<Customer> customers) {
        List<Customer> accessed = new ArrayList<Customer>();
        for (Customer customer : customers) {
            // Only a positive time counts; 0 or less is left out.
            if (customer.getLastAccessTime() > 0) {
                accessed.add(customer);
            }
        }
        return accessed;
    }
}
