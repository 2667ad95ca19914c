/*
 * Prints, step by step, what the framework gives for IPv4 conversions and checks, an interval
 * merge, a DTOList whose Items belong to an Order, and a deep copy of that Order. The loader
 * factory is installed before any DTO is made, and the context class loader is set just before
 * createCopy.
 */
import com.braritro.framework.client.DTOLoaderBase;
import com.braritro.framework.client.SingleLoaderFactory;
import com.braritro.framework.client.TimeInterval;
import com.braritro.framework.client.base.BaseDTO;
import com.braritro.framework.client.base.DTOList;
import com.braritro.framework.client.base.IntegerIdDTO;
import com.braritro.framework.client.exception.InvalidIPFormatException;
import com.braritro.framework.client.util.IPUtils;
import com.braritro.framework.web.cache.WebRemoteClientLoader;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

/** What a caller of 001_framework does: IPv4 checks, an interval merge, tracked DTOs in a DTOList, a deep copy. */
public class FrameworkExample {
	public static class Item extends IntegerIdDTO {
		private String name;

		public Item(Integer id, String name) {
			setId(id);
			this.name = name;
		}

		public void setName(String name) {
			// Called before the assignment, while this.name still holds the old value, so that
			// both values reach setModified.
			setModified(this.name, name);
			this.name = name;
		}
	}

	public static class Order extends IntegerIdDTO {
		public final DTOList<Item, Integer> items = new DTOList<Item, Integer>(Item.class, this, true);
	}

	public static void main(String[] args) throws Exception {
		long ip = IPUtils.ipStringToLong("192.168.1.10");
		System.out.println("192.168.1.10 is 0x" + Long.toHexString(ip) + ", the next address " + IPUtils.ipLongToString(ip + 1));
		System.out.println("checkIP 10.0.0.1: " + IPUtils.checkIP("10.0.0.1", false) + ", 10.0.300.1: " + IPUtils.checkIP("10.0.300.1", false)
				+ "; 255.255.252.0 is a mask: " + IPUtils.isValidNetMask("255.255.252.0"));
		try {
			IPUtils.ipStringToLong("192.168.1.256");
		} catch (InvalidIPFormatException ex) {
			System.out.println("192.168.1.256 refused");
		}
		// 8–12 and 11–14 overlap and merge into 8–14, while 16–17 stays apart.
		System.out.println("08-12, 11-14 and 16-17 merged: " + TimeInterval.mergeIntervals(Arrays.asList(
				new TimeInterval(at(8), at(12)), new TimeInterval(at(11), at(14)), new TimeInterval(at(16), at(17)))));

		// DTO collections find their objects through the caller's loader.
		DTOLoaderBase.setLoaderFactory(new SingleLoaderFactory() {
			@Override
			protected DTOLoaderBase createLoaderInstance() {
				return new WebRemoteClientLoader();
			}
		});
		Order order = new Order();
		order.items.add(new Item(1, "cable"));
		// add(0, …) puts router ahead of cable, so get(0) is router and get(1) is cable.
		order.items.add(0, new Item(2, "router"));
		order.resetModified();
		// Only router's own flag is reset; cable keeps whatever flag it got when it was added.
		order.items.get(0).resetModified();
		System.out.println("items: " + order.items.get(0).name + ", " + order.items.get(1).name + "; order modified: " + order.isModified());
		order.items.get(1).setName("fibre cable");
		System.out.println("after renaming an item, order modified: " + order.isModified());

		// JBoss Serialization finds classes through the context class loader, here the launcher's.
		Thread.currentThread().setContextClassLoader(FrameworkExample.class.getClassLoader());
		// Only the copy's item is renamed; the print shows whether the original's item still reads
		// "fibre cable".
		Order copy = BaseDTO.createCopy(order);
		copy.items.get(1).setName("copper cable");
		System.out.println("deep copy: " + copy.items.get(1).name + ", original: " + order.items.get(1).name);
	}

	private static long at(int hour) {
		// Epoch milliseconds for the given hour on one fixed day in the system zone, so all three
		// intervals fall on the same day.
		return LocalDateTime.of(2026, 12, 15, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
