/*
 * Stores customers as two JSON lists: customers.json for the server's customers and
 * temp_customers.json for the phone's. readList reads a list whole and writeList rewrites it
 * whole, then calls CustomerCache.reloadAll. Every change is a read-modify-write of one file, and
 * the changing methods are synchronized on the class so two of them do not interleave. Entries are
 * found with indexOf and remove against a Customer, and find builds one from just a cid, so
 * entries match by Customer equality. keepLocalState copies the read flag and last access time
 * from a stored entry onto an incoming one before it is written.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.json.GsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stored customers: the server's list ("all") and the temporary customers made on the phone
 * ("temp"), each kept as one JSON list among the app's JSON files. A customer's recent time and
 * read flag are the phone's own and survive a new list from the server. Every change reloads
 * CustomerCache.
 */
public class CustomerDao {

    /** The statuses the server gives its customers; any other status counts as "other". */
    public static final String STATUS_PENDING = "待处理";
    public static final String STATUS_PROCESSED = "已处理";

    private static final String ALL_CUSTOMERS_FILE = "customers.json";
    private static final String TEMP_CUSTOMERS_FILE = "temp_customers.json";

    /** The server's customers, as last synced. */
    public static synchronized List<Customer> getAllCustomers() {
        return readList(ALL_CUSTOMERS_FILE);
    }

    public static synchronized List<Customer> getTempCustomers() {
        return readList(TEMP_CUSTOMERS_FILE);
    }

    public static List<Customer> filterPending(List<Customer> customers) {
        return filterByStatus(customers, STATUS_PENDING);
    }

    public static List<Customer> filterProcessed(List<Customer> customers) {
        return filterByStatus(customers, STATUS_PROCESSED);
    }

    /** Customers whose status is neither pending nor processed. */
    public static List<Customer> filterOther(List<Customer> customers) {
        return filterByStatus(customers, null);
    }

    /** The customers with this status; with null, those with neither known status. */
    private static List<Customer> filterByStatus(List<Customer> customers, String status) {
        List<Customer> result = new ArrayList<Customer>();
        for (Customer customer : customers) {
            String cstatus = customer.getCstatus();
            // With status null both known statuses are excluded, so a null or unknown cstatus
            // lands in "other"; with a status given, equals is called on the status, so a null
            // cstatus simply does not match.
            if (status == null ? !STATUS_PENDING.equals(cstatus) && !STATUS_PROCESSED.equals(cstatus)
                    : status.equals(cstatus)) {
                result.add(customer);
            }
        }
        return result;
    }

    /** Adds each customer of source to read or unread by its read flag, keeping their order. */
    public static void partitionByRead(List<Customer> source, List<Customer> read, List<Customer> unread) {
        // The ternary picks the target list; both lists are appended to, not cleared, so callers
        // pass them empty when they want only this result.
        for (Customer customer : source) {
            (customer.read ? read : unread).add(customer);
        }
    }

    public static void sortCustomersByCid(List<Customer> customers) {
        Collections.sort(customers, new Comparator<Customer>() {
            @Override
            public int compare(Customer customer1, Customer customer2) {
                // Plain string order, so "10" sorts before "9".
                return customer1.getCid().compareTo(customer2.getCid());
            }
        });
    }

    /** Replaces the stored customer with the same cid, in the temp list or the server's. */
    public static synchronized boolean updateCustomer(Customer customer) {
        // The customer's temp flag picks the file; only that file is searched.
        String fileName = customer.isTemp() ? TEMP_CUSTOMERS_FILE : ALL_CUSTOMERS_FILE;
        List<Customer> customers = readList(fileName);
        int index = customers.indexOf(customer);
        // No stored customer with this cid, so nothing is written and the cache is not reloaded.
        if (index < 0) {
            return false;
        }
        customers.set(index, customer);
        // False also when the write fails; writeList reloads the cache either way.
        return writeList(fileName, customers);
    }

    /** Stores the customer in its list, replacing one with the same cid. */
    public static synchronized boolean addCustomer(Customer customer) {
        String fileName = customer.isTemp() ? TEMP_CUSTOMERS_FILE : ALL_CUSTOMERS_FILE;
        List<Customer> customers = readList(fileName);
        // Removing first drops an earlier entry with the same cid, so the customer ends up once,
        // at the end of the list.
        customers.remove(customer);
        customers.add(customer);
        return writeList(fileName, customers);
    }

    /** Marks the customer read and opened now, which puts it on top of the recent list. */
    public static void markCustomerAccessed(Customer customer) {
        if (customer == null) {
            return;
        }
        // The flag and time are changed on the object passed in, so the caller's copy is updated
        // even when updateCustomer finds no stored match.
        customer.read = true;
        customer.setLastAccessTime(System.currentTimeMillis());
        updateCustomer(customer);
    }

    public static Customer findCustomer(String cid, boolean local) {
        return local ? findCustomerInTemp(cid) : findCustomerInAll(cid);
    }

    public static Customer findCustomerInTemp(String cid) {
        return find(getTempCustomers(), cid);
    }

    public static Customer findCustomerInAll(String cid) {
        return find(getAllCustomers(), cid);
    }

    private static Customer find(List<Customer> customers, String cid) {
        // A Customer holding only the cid serves as the key for indexOf.
        int index = customers.indexOf(new Customer(cid));
        return index < 0 ? null : customers.get(index);
    }

    /** Removes the temp customer with this cid; the removed customer, or null if there was none. */
    public static synchronized Customer removeTempCustomer(String cid) {
        List<Customer> customers = readList(TEMP_CUSTOMERS_FILE);
        Customer customer = find(customers, cid);
        if (customer != null) {
            // Written only when something was removed, so a missing cid leaves the file and the
            // cache untouched.
            customers.remove(customer);
            writeList(TEMP_CUSTOMERS_FILE, customers);
        }
        return customer;
    }

    /** Adds the server's "push me" customers to the temp customers, replacing those with the same cid. */
    public static synchronized boolean addTempCustomers(Context context, List<Customer> newCustomers) {
        List<Customer> customers = readList(TEMP_CUSTOMERS_FILE);
        for (Customer customer : newCustomers) {
            // The flag is set before storing, so later updateCustomer and addCustomer calls for
            // this customer go to the temp file.
            customer.setTemp(true);
            // Local state is copied from the entry about to be removed, so a customer already
            // present moves to the end of the list with its read flag and time kept.
            keepLocalState(customers, customer);
            customers.remove(customer);
            customers.add(customer);
        }
        return writeList(TEMP_CUSTOMERS_FILE, customers);
    }

    /**
     * Replaces the server's customers with those of the customer-list reply: root holds one
     * "customer" element per customer (one object, an array, or none), keyed by the field names.
     * False when the list cannot be written.
     */
    public static synchronized boolean syncCustomersFromJson(Context context, JSONObject root) {
        Object elements = root.opt("customer");
        // An array is used as it is, a single object is wrapped in a new array, and anything else
        // gives an empty array, which stores an empty server list.
        JSONArray array = elements instanceof JSONArray ? (JSONArray) elements : new JSONArray();
        if (elements instanceof JSONObject) {
            array.put(elements);
        }
        List<Customer> customers = GsonUtils.fromJsonWithToken(array.toString(),
                new TypeToken<List<Customer>>() {
                });
        // The old list is read only to carry over local state; customers missing from the reply
        // are dropped when the new list is written.
        List<Customer> stored = readList(ALL_CUSTOMERS_FILE);
        for (Customer customer : customers) {
            keepLocalState(stored, customer);
        }
        return writeList(ALL_CUSTOMERS_FILE, customers);
    }

    /** Gives customer the read flag and recent time of the stored customer with its cid. */
    private static void keepLocalState(List<Customer> stored, Customer customer) {
        // Without a stored match, the incoming customer keeps the read flag and time it arrived
        // with.
        Customer old = find(stored, customer.getCid());
        if (old != null) {
            customer.read = old.read;
            customer.setLastAccessTime(old.getLastAccessTime());
        }
    }

    /**
     * Writes the customer's XML (CustomerXmlWriter) as &lt;cid&gt;.customer.xml in its folder
     * (the temp folder when local) and returns it; null when it cannot be made.
     */
    public static String getCustomerXml(Customer customer, boolean local) {
        // Null from the writer means no file is written and null is returned; otherwise the XML
        // string is returned whatever the file write reports.
        String xml = CustomerXmlWriter.toXml(customer);
        if (xml != null) {
            FileIoUtils.writeTextFile(xml, StoragePaths.getCustomerDirectory(customer.getCid(), local),
                    customer.getCid() + ".customer.xml", null);
        }
        return xml;
    }

    private static List<Customer> readList(String fileName) {
        List<Customer> customers = GsonUtils.fromJsonWithToken(
                FileIoUtils.readTextFile(StoragePaths.getAppJsonPath(fileName)),
                new TypeToken<List<Customer>>() {
                });
        // A null parse result becomes an empty list, so callers always get a list they can add to.
        return customers == null ? new ArrayList<Customer>() : customers;
    }

    private static boolean writeList(String fileName, List<Customer> customers) {
        boolean written = FileIoUtils.writeTextFile(GsonUtils.toJson(customers),
                StoragePaths.getAppJsonPath(fileName));
        // Reloading after every write keeps the cached groups in step with the files, and it runs
        // whether or not the write succeeded.
        CustomerCache.reloadAll();
        return written;
    }
}
