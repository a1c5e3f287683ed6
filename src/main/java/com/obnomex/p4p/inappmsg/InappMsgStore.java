/*
 * Keeps the in-app message list in an encrypted CryptedStorage file, capped at maxMessages and
 * ordered by descending id. addMessage evicts the lowest ids, deleting their downloaded HTML
 * directories, before it inserts. save writes a count plus each message's serialization into
 * binary slot 1, and load reads the same layout back. The filtering getters return new lists,
 * while getMessages hands out the live list.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.CryptedStorage;
import com.obnomex.util.FilesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class InappMsgStore extends CryptedStorage {
	private List<InappMessage> messages = new ArrayList<>();
	private final int maxMessages;

	InappMsgStore(String filename, byte[] passwd, int maxMessages) {
		super(filename, passwd);
		setHardwareEnc(true);
		this.maxMessages = maxMessages;
	}

	@Override
	public void clear() {
		messages = new ArrayList<>();
		save();
	}

	void addMessage(InappMessage msg) {
		// Evicts until one slot is free: with maxMessages 3 and ids 5, 7 and 9 stored, adding id
		// 10 removes 5 and its HTML folder, and the sort below leaves 10, 9, 7.
		while (messages.size() + 1 > maxMessages) {
			// remove the oldest one
			InappMessage oldest = null;
			for (InappMessage m : messages) {
				if (oldest == null ||
						oldest.getId() > m.getId()) {
					oldest = m;
				}
			}

			if (oldest != null) {
				messages.remove(oldest);
				FilesUtil.purgeDir(oldest.getDownloadedHtmlMsgDir(), true);
			}
		}

		messages.add(msg);

		// Re-sorting after each add keeps the descending-id order that load also establishes.
		Collections.sort(messages, messageIdComparator);
	}

	boolean hasMessage(InappMessage msg) {
		return messages.contains(msg);
	}

	List<InappMessage> getMessages() {
		return messages;
	}

	@Override
	public synchronized boolean load() {
		// Clearing before the parent load means a failed load or an empty slot leaves an empty
		// list rather than the previous messages.
		messages.clear();
		if (!super.load()) {
			return false;
		}

		try {
			byte[] dv = getBin(1);
			if (dv != null) {
				ByteArrayInputStream bin = new ByteArrayInputStream(dv);
				DataInputStream din = new DataInputStream(bin);

				// If a read fails partway, false is returned but the messages read so far stay in
				// the list.
				int num = din.readInt();
				for (int i = 0; i < num; i++) {
					InappMessage msg = new InappMessage(din);
					messages.add(msg);
				}
			}

			Collections.sort(messages, messageIdComparator);

			return true;

		} catch (Throwable e) {
			return false;

		}
	}

	List<InappMessage> getUnconfirmedMessages() {
		ArrayList<InappMessage> ret = new ArrayList<>();
		for (InappMessage m : messages) {
			if (!m.isConfirmed()) {
				ret.add(m);
			}
		}
		return ret;
	}

	List<InappMessage> getConfirmedUnsynced() {
		ArrayList<InappMessage> ret = new ArrayList<>();
		for (InappMessage m : messages) {
			if (m.isConfirmed() && !m.isSync()) {
				ret.add(m);
			}
		}
		return ret;
	}

	boolean requeueForResend(InappMessage msg) {
		int idx = messages.indexOf(msg);

		if (idx < 0) {
			return false;
		}

		// Only a stored copy with a positive resend-after-hours value is replaced by the fresh
		// instance, which is appended at the end of the list.
		if (messages.get(idx).getResendAfterHours() > 0) {
			messages.remove(idx);
			messages.add(msg);
			return true;
		}

		return false;
	}

	@Override
	public synchronized boolean save() {
		try {
			// stored as the message count followed by each serialized message

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);

			dout.writeInt(messages.size());
			for (InappMessage m : messages) {
				m.serialize(dout);
			}

			setBin(1, bout.toByteArray());

			return super.save();

		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Orders by id, highest first: compare(3, 8) gives 8 - 3 = 5, so 8 sorts before 3.
	 */
	static final Comparator<InappMessage> messageIdComparator = new Comparator<InappMessage>() {
		@Override
		public int compare(InappMessage lhs, InappMessage rhs) {
			return rhs.getId() - lhs.getId();
		}
	};
}
