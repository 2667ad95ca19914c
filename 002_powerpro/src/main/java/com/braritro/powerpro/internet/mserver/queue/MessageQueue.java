/*
 * Keeps outgoing messages in per-receiver sorted sets, with receiver 0 standing for all receivers,
 * while a subclass supplies storage through insert, load and delete tasks. postMessage serializes
 * a value, optionally stores it and appends it. popMessage and popMessages take messages off in
 * set order, dropping expired ones and reloading bytes that were released from memory. Storage
 * tasks run one at a time on a single persistence thread, and callers block until their task
 * finishes. The queue stays closed, refusing posts and pops, until initializeQueue is called.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.jboss.serial.io.JBossObjectOutputStream;

/**
 * Messages queue.
 * 
 * Objects are stored into queues based on their destination (receiver).
 * If there is no receiver defined then they go to "All" queue (receiver id=0)
 * 
 * Once new message is posted it goes to appropriate queue. 
 */
public abstract class MessageQueue
{
	private static final Logger logger =
			Logger.getLogger(MessageQueue.class.getName());

	private static MessageQueue messageQueue;

	public static MessageQueue getMessageQueue()
	{
		return messageQueue;
	}

	protected MessageQueue()
	{		
		// The last constructed instance wins; getMessageQueue returns null until a subclass has
		// been constructed.
		messageQueue = this;
		closed = true;
		persistanceThread = new PersistenceThread();
		persistanceThread.start();
	}

	private HashMap<Integer, TreeSet<QueueObject>> queueMap =
			new HashMap<Integer, TreeSet<QueueObject>>();
	
	/**
	 * Get message from queue
	 * @param receiverId
	 * receiver id from which message needs to be taken 
	 * @return
	 * QueueObject or null if no more messages are in the queue
	 */
	public QueueObject popMessage(Integer receiverId) throws InterruptedException
	{
		// Before initializeQueue or after close, nothing is popped.
		if (closed) return null;
		
		if (receiverId == null)
			receiverId = new Integer(0);
		
		QueueObject result = null;
		synchronized (queueMap)
		{

				TreeSet<QueueObject> receiverQueue = queueMap.get(receiverId);
				
				if (receiverQueue != null)
				{
					// Discards expired messages from the front of the set until a valid one is
					// found or the set is empty.
					while (!receiverQueue.isEmpty())
					{
						result = receiverQueue.first();
						receiverQueue.remove(result);
						// If message has expired - do not send
						if (result.isValid() == false)
						{
							result = null;
							continue;
						}
						 break; 
					}
				}
				
				if (result != null)
				{
					if (result.getSerializedObject() == null)
					{
							// Bytes dropped by appendMessage are reloaded here while the queueMap
							// lock is still held, so other queue operations wait for the load.
							invoikeAndWait(getLoadJob(result));
					}
					
				}
				return result;
		}
	}

	/**
	 * Task that loads the serialized data of a QueueObject from storage
	 * @param obj
	 */
	protected abstract PersistenceTask getLoadJob(QueueObject obj);

	protected abstract PersistenceTask getDeleteJob(Long messageId);

	/**
	 * Whether there are next high priority messages in the row
	 * 
	 * @param receiverId
	 * @return
	 */
	public boolean containsHigPriorityMessages(Integer receiverId)
	{
		// Only the first message in set order is examined: an expired head gives false even if
		// later messages have a priority above 0.
		if (receiverId == null)
			receiverId = new Integer(0);
		
		synchronized (queueMap)
		{
			TreeSet<QueueObject> receiverQueue = queueMap.get(receiverId);
			if (receiverQueue != null)
			{
				Iterator<QueueObject> iter = receiverQueue.iterator();
				if (iter.hasNext())			
				{
					QueueObject obj = iter.next();
					// If message has expired - do not send
					if (obj.isValid() == false)
					{
						return false;
					}
						
					if (obj.getPriority() != null
							&& obj.getPriority() > 0)
						return true;
				}				
			}
		}
		return false;
	}
	
	public Collection<QueueObject> popMessages(Integer receiverId)
			throws InterruptedException
	{
		if (receiverId == null)
			receiverId = new Integer(0);

		Collection<QueueObject> result = new ArrayList<QueueObject>();
		if (closed) return result;
		
		synchronized (queueMap)
		{
			TreeSet<QueueObject> receiverQueue = queueMap.get(receiverId);
			
			if (receiverQueue != null)
			{
				// Drains the whole set, skipping expired messages and reloading dropped bytes, so
				// on return the receiver's set is empty.
				while (!receiverQueue.isEmpty())
				{
					QueueObject obj = receiverQueue.first();
					
					receiverQueue.remove(obj);
					
					// If message has expired - do not send
					if (obj.isValid() == false)
					{
						continue;
					}
					
					if (obj.getSerializedObject() == null)
					{
							invoikeAndWait(getLoadJob(obj));
					}
					
					result.add(obj);
				}
			}
		}
		return result;
	}

	public void confirmMessage(Long messageId) throws Exception
	{
		// Blocks until the subclass's delete task for this id has run on the persistence thread.
		invoikeAndWait(getDeleteJob(messageId));
	}

	private void invoikeAndWait(PersistenceTask job) throws InterruptedException
	{
		// The caller holds the job's monitor from before enqueueing until wait releases it. The
		// persistence thread needs that monitor to notify, so the notify cannot arrive before the
		// wait starts.
		synchronized (job)
		{
			synchronized (persistanceTasks)
			{
				// Closed: no task runs any more
				if (persistenceStopped)
					return;
				persistanceTasks.add(job);
				persistanceTasks.notify();
			}
			// Returns once the task has run, whether it succeeded or threw, because the thread
			// notifies in both cases; if the thread stops first, its final sweep wakes this
			// caller.
			job.wait();
		}
	}

	interface PersistenceTask
	{
		void run() throws Exception;
	}
	
	/**
	 * Helper GZIP output stream wrapper
	 * Just design so GZip can be used without 
	 * header data preceding data
	 */
	class CompressedOutputStream extends GZIPOutputStream
	{
		/**
		 * The superclass writes its header into this throwaway buffer, so later targets set
		 * through refreshDeflater receive deflated data and a trailer but no header.
		 */
		public CompressedOutputStream() throws IOException
		{
			super(new ByteArrayOutputStream());
		}
		
		void refreshDeflater(OutputStream out)
		{
			this.out = out;
			// The first use keeps the deflater made by the constructor. Each later use needs a
			// fresh raw deflater and a reset CRC, because finish ended the previous deflater.
			if (used)
			{
				def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
				crc.reset();
			}
			else
			{
				used = true;
			}
		}
		
		@Override
		public void finish() throws IOException
		{
			super.finish();
			// Ends the deflater after the superclass has written the trailer, then flushes and
			// closes the target; the instance is reused only through refreshDeflater.
			def.end();
			out.flush();
			out.close();
			out = null;
		}
		
		@Override
		public void close() throws IOException
		{
			finish();
		}
		
		private boolean used;
	}

	/**
	 * Insert message into queue.
	 * 
	 * @param value   
	 * value to store. Could be any Serializable
	 * @param timeToLive
	 * Time in seconds during which queue object remains valid. If expires
	 * QueueObject is removed
	 * @param receiverId
	 * receiver id to post messages. null or 0 for post for all receivers
	 * @param remember
	 * remember queue object in persistence
	 */
	public void postMessage(Object value, Integer priority, long timeToLive,
			Integer receiverId, boolean remember) throws Exception
	{
		// A closed queue silently drops the message.
		if (closed) return;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serialize the object.
		synchronized (this)
		{
			// Serialization runs under the instance lock, so concurrent posts serialize one at a
			// time.
			JBossObjectOutputStream jo = new JBossObjectOutputStream(baos);

			try
			{
				jo.writeObject(value);
				jo.flush();
			}
			finally
			{
				/**
				 * Wrap up serializing of the object.
				 */
				jo.close();
			}
		}

		byte[] array = baos.toByteArray();

		if (receiverId == null)
			receiverId = new Integer(0);
		
		// Converts seconds to an absolute expiry in milliseconds: 30 becomes now plus 30000, and
		// any negative value means the message never expires.
		if (timeToLive < 0)
			timeToLive = Long.MAX_VALUE;
		else
			timeToLive = System.currentTimeMillis() + timeToLive * 1000;

		QueueObject mob =
				new QueueObject(array, priority, timeToLive, receiverId);
		if (remember)
		{
				// The store receives the message before it is queued, and the call blocks until
				// the insert task has run.
				invoikeAndWait(getInsertJob(mob));
		}

		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format(
					"Posting message of type %1$s to queue for receiver %2$d",
					value.getClass().getSimpleName(), receiverId));
		
		mob = appendMessage(mob, receiverId, remember);
	}

	protected abstract PersistenceTask getInsertJob(QueueObject obj);

	/**
	 * Pending storage tasks, guarded by their own monitor; invoikeAndWait fills the list and
	 * PersistenceThread drains it from the front.
	 */
	private ArrayList<PersistenceTask> persistanceTasks =
			new ArrayList<PersistenceTask>();

	class PersistenceThread extends Thread
	{
		PersistenceThread()
		{
			super(new ThreadGroup("Monitor messaging"), "Persistance thread");
		}

		public void run()
		{
			// Runs until interrupted, which close does.
			while (!isInterrupted())
			{
				PersistenceTask task = null;
				try
				{
					synchronized (persistanceTasks)
					{
						if (persistanceTasks.isEmpty())
						{
							
								persistanceTasks.wait();
						}

						// Takes the oldest task, so tasks run in the order they were submitted.
						task = persistanceTasks.remove(0);
					}
					// Runs outside the list lock, so new tasks can be queued while this one runs.
					task.run();
				}
				catch (InterruptedException e)
				{
					// Keeps the flag, so the loop ends once this task's caller is woken
					interrupt();
				}
				catch (Exception e)
				{
					// A failing task is only printed; its caller is still woken below and sees no
					// error.
					e.printStackTrace();
				}

				// Null when the wait was interrupted, so no caller is woken for a task that was
				// never taken.
				if (task != null)
				{
					synchronized (task)
					{
						task.notify();
					}
				}
			}
			// Closed: the queued tasks will not run, so their callers are woken
			synchronized (persistanceTasks)
			{
				// Set under the list lock, so invoikeAndWait either sees the flag and returns at
				// once or has already queued its task and is woken by this sweep.
				persistenceStopped = true;
				for (PersistenceTask queued : persistanceTasks)
				{
					synchronized (queued)
					{
						queued.notify();
					}
				}
				persistanceTasks.clear();
			}
		}
	}

	private boolean persistenceStopped;

	/**
	 * True until initializeQueue and again after close; it is read and written without a lock.
	 */
	private boolean closed = true;
	
	private Thread persistanceThread;

	/**
	 * Total in-memory serialized bytes across all queues above which stored low-priority messages
	 * give up their bytes.
	 */
	private static final long _32MB = 1024 * 1024 * 32;
	
	/**
	 * Append message to queue for particual receiver.
	 * @param mob
	 * QueueObjec to append
	 * @param receiverId
	 * 0 for base queue, any integer for particular receiver
	 * @param stored
	 * true if the store holds the message, so its bytes can be dropped and loaded again
	 */
	private QueueObject appendMessage(QueueObject mob, Integer receiverId, boolean stored)
	{
		synchronized (queueMap)
		{
			// Creates the receiver's set on first use.
			TreeSet<QueueObject> receiverQueue = getReceiverQueue(receiverId);
			receiverQueue.add(mob);
			
			// Only a message with bytes and no priority, or with priority 0, can release its
			// bytes, and the sum counts every queue including this message. Example: if the total
			// is 33 MB and the message is stored, its bytes become null and popMessage reloads
			// them later.
			if ((mob.getSerializedObject() != null && mob.getPriority() == null)
					|| mob.getPriority() == 0)
			{
				long length = 0;

				for (Integer id : queueMap.keySet())
				{
					TreeSet<QueueObject> queue = queueMap.get(id);

					for (QueueObject obj : queue)
					{
						if (obj.getSerializedObject() != null)
							length += obj.getSerializedObject().length;
					}
				}

				// Unstored messages always keep their bytes, since nothing could reload them.
				if (length > _32MB && stored)
				{
					mob.serializedObject = null;
				}

			}
		}
		return mob;
	}
	
	protected void appendMessage(Long id, byte serializedObject[],
			Integer priority, Integer receiverId, long expires)
	{
		// Passes stored as true, so messages loaded from storage can also release their bytes
		// under the size limit.
		appendMessage(new QueueObject(id, serializedObject, priority, expires,
				receiverId), receiverId, true);
	}
	
	public void returnBackToQueue(QueueObject object, Integer receiverId)
	{
		synchronized (queueMap)
		{
			// Puts a popped message back without touching storage or checking the closed flag.
			TreeSet<QueueObject> receiverQueue = getReceiverQueue(receiverId);
			receiverQueue.add(object);
		}
	}

	
	/**
	 * Returns receiver's queue. If not found then new is created
	 * @param receiverId
	 * @return
	 */
	private TreeSet<QueueObject> getReceiverQueue(Integer receiverId)
	{
		TreeSet<QueueObject> receiverQueue = queueMap.get(receiverId);
		if (receiverQueue == null)
		{
			receiverQueue = new TreeSet<QueueObject>();
			queueMap.put(receiverId, receiverQueue);
		}
		return receiverQueue;
	}

	public void close()
	{
		// Stops the persistence thread; callers waiting on queued tasks are woken by its final
		// sweep.
		closed = true;
		persistanceThread.interrupt();
	}
	
	protected void initializeQueue() throws Exception
	{
		// The only place that opens the queue; it is protected, so the subclass decides when that
		// happens.
		closed = false;
	}
}
