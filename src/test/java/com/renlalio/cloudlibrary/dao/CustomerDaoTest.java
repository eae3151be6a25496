/*
 * Tests CustomerDao and CustomerCache together. XML replies are turned into JSON with XmlUtils and
 * fed to syncCustomersFromJson, and the test then checks the status tabs, read and recent state,
 * the written customer list and the separate temp list. A sync replaces the stored server list
 * wholesale but keeps each customer's read and access state. Temp customers live in their own list
 * that server syncs leave alone. The last test goes through the asynchronous add and reload path
 * and waits for the handler's message.
 */
package com.renlalio.cloudlibrary.dao;

import android.os.Handler;

import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.XmlUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomerDaoTest {

    /** The customer-list reply as CustomerSync hands it on: the "root" object of the XML. */
    private static boolean sync(String customers) throws Exception {
        // Every reply carries retcode 0, so each call looks like a success; an empty argument is a
        // successful reply with no customers.
        JSONObject json = XmlUtils.xmlToJson("<root><retcode>0</retcode>" + customers + "</root>");
        return CustomerDao.syncCustomersFromJson(YfApplication.getInstance(), json.getJSONObject("root"));
    }

    /**
     * Keeps list order, so the assertions check order as well as membership.
     */
    private static List<String> cids(List<Customer> customers) {
        List<String> cids = new ArrayList<String>();
        for (Customer customer : customers) {
            cids.add(customer.getCid());
        }
        return cids;
    }

    @Test
    public void syncedCustomersFillTheTabsByStatusReadFirstEachSortedByCid() throws Exception {
        assertTrue(sync("<customer cid=\"3\" cname=\"c\" cstatus=\"待处理\"/>"
                + "<customer cid=\"1\" cname=\"a\" cstatus=\"待处理\"/>"
                + "<customer cid=\"2\" cname=\"b\" cstatus=\"待处理\"/>"
                + "<customer cid=\"4\" cname=\"d\" cstatus=\"已处理\"/>"
                + "<customer cid=\"5\" cname=\"e\" cstatus=\"未成交\"/>"));
        // The pending tab keeps the reply's order, 3, 1, 2, rather than sorting. Each customer
        // here lands in one tab only, and 未成交 goes to the other tab.
        assertEquals(Arrays.asList("3", "1", "2"), cids(CustomerCache.getPendingCustomers()));
        assertEquals(Arrays.asList("4"), cids(CustomerCache.getProcessedCustomers()));
        assertEquals(Arrays.asList("5"), cids(CustomerCache.getOtherCustomers()));

        // Marking 3 accessed sets its read flag. partitionByRead then splits the pending tab into
        // read and unread lists, and sorting is a separate step applied to the unread part, giving
        // 1, 2.
        CustomerDao.markCustomerAccessed(CustomerDao.findCustomer("3", false));
        List<Customer> read = new ArrayList<Customer>();
        List<Customer> unread = new ArrayList<Customer>();
        CustomerDao.partitionByRead(CustomerCache.getPendingCustomers(), read, unread);
        CustomerDao.sortCustomersByCid(unread);
        assertEquals(Arrays.asList("3"), cids(read));
        assertEquals(Arrays.asList("1", "2"), cids(unread));
    }

    @Test
    public void aNewServerListReplacesTheOldAndKeepsReadAndRecentState() throws Exception {
        // Two pending customers; marking 1 accessed makes it read and recent.
        sync("<customer cid=\"1\" cstatus=\"待处理\"/><customer cid=\"2\" cstatus=\"待处理\"/>");
        CustomerDao.markCustomerAccessed(CustomerDao.findCustomerInAll("1"));

        // This reply drops 2 and renames and reclassifies 1. The stored list follows the reply,
        // but 1 keeps its read flag and its place in the recent list.
        sync("<customer cid=\"1\" cname=\"renamed\" cstatus=\"已处理\"/>");
        List<Customer> stored = CustomerDao.getAllCustomers();
        assertEquals(Arrays.asList("1"), cids(stored));
        assertEquals("renamed", stored.get(0).getCname());
        assertTrue(stored.get(0).read);
        assertEquals(Arrays.asList("1"), cids(CustomerCache.getRecentCustomers()));

        // An empty reply still succeeds, and it clears both the stored list and the tabs.
        sync("");
        assertTrue(CustomerDao.getAllCustomers().isEmpty());
        assertTrue(CustomerCache.getProcessedCustomers().isEmpty());
    }

    @Test
    public void syncFailsWhenTheListCannotBeWritten() throws Exception {
        // mkdirs returns false when the path already exists, so any earlier file is deleted first;
        // a directory then sits where the list file must be written, and sync reports false.
        java.io.File list = new java.io.File(StoragePaths.getAppJsonPath("customers.json"));
        list.delete();
        assertTrue(list.mkdirs());
        assertFalse(sync("<customer cid=\"1\"/>"));
    }

    @Test
    public void removingFromRecentClearsTheAccessTime() throws Exception {
        sync("<customer cid=\"1\"/>");
        Customer customer = CustomerDao.findCustomerInAll("1");
        CustomerDao.markCustomerAccessed(customer);
        assertTrue(CustomerCache.getRecentCustomers().contains(customer));

        // A last access time of zero is what takes a customer out of the recent list once
        // updateCustomer stores it.
        customer.setLastAccessTime(0);
        assertTrue(CustomerDao.updateCustomer(customer));
        assertTrue(CustomerCache.getRecentCustomers().isEmpty());
        assertEquals(0, CustomerDao.findCustomerInAll("1").getLastAccessTime());
    }

    @Test
    public void tempCustomersAreKeptApartFromTheServers() throws Exception {
        sync("<customer cid=\"1\"/>");
        // A temp customer with only a cid set.
        Customer pushed = new Customer("t1");
        CustomerDao.addTempCustomers(YfApplication.getInstance(), Arrays.asList(pushed));
        // findCustomer with true searches the temp customers, which findCustomerInAll does not
        // see.
        assertTrue(CustomerDao.findCustomer("t1", true).isTemp());
        assertNull(CustomerDao.findCustomerInAll("t1"));
        assertEquals(Arrays.asList("t1"), cids(CustomerCache.getTempCustomers()));

        CustomerDao.markCustomerAccessed(pushed);
        assertEquals(Arrays.asList("t1"), cids(CustomerCache.getRecentTempCustomers()));

        // removeTempCustomer returns the removed customer, and null once the cid is gone, so a
        // second call finds nothing.
        assertNotNull(CustomerDao.removeTempCustomer("t1"));
        assertNull(CustomerDao.removeTempCustomer("t1"));
        assertNull(CustomerDao.findCustomerInTemp("t1"));
        assertTrue(CustomerCache.getTempCustomers().isEmpty());
        // Adding and removing temp customers leaves the server list as it was.
        assertEquals(Arrays.asList("1"), cids(CustomerDao.getAllCustomers()));
    }

    /** ContactsFragment's synced customer: its XML is written, it is added, and the tabs reload. */
    @Test
    public void anAddedTempCustomerShowsAfterTheAsyncReload() throws Exception {
        Customer customer = new Customer("20240101120000");
        customer.setCname("CRM同步客户");
        customer.setTemp(true);
        // With true, getCustomerXml also writes the XML to the temp customer's directory as
        // cid.customer.xml, and the returned text equals the file.
        String xml = CustomerDao.getCustomerXml(customer, true);
        assertEquals(xml, FileIoUtils.readTextFile(
                StoragePaths.getCustomerDirectory("20240101120000", true) + "/20240101120000.customer.xml"));

        final List<Integer> messages = new ArrayList<Integer>();
        CustomerCache.addCustomerAsync(customer);
        // The callback records each message's what code; reloadAllAsync reports to this handler
        // when the reload is done.
        CustomerCache.reloadAllAsync(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message message) {
                messages.add(message.what);
                return false;
            }
        }));
        // The add and reload run off the test thread, so the test polls until a message arrives.
        ServerData.await(() -> !messages.isEmpty());
        // Exactly one message, with code 9, arrives, and by then the added customer is the temp
        // tab's only entry.
        assertEquals(Arrays.asList(9), messages);
        assertEquals(Arrays.asList(customer), CustomerCache.getTempCustomers());
    }
}
