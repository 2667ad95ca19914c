package com.braritro.powerpro.gateway.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class enable to any application to run native LINUX commands.
 */
public class LinuxRuntime {

	/**
	 * True when the JVM runs as root. Otherwise every command gets the sudo prefix.
	 */
	private boolean runAsRoot = false;

	/**
	 * One long-running process that is fed commands line by line through its standard input.
	 * batchCommands keeps them for the error report.
	 */
	class BatchProcess {
		private Process process;
		private ArrayList<String> batchCommands = new ArrayList<>();

		BatchProcess(Process process) {
			this.process = process;
		}

		/**
		 * Writes the exit command, closes stdin so the process can finish, then reads stderr. Any
		 * stderr output becomes an IOException with the error lines and then the numbered
		 * commands, e.g. "1:first".
		 */
		public void close(String exitCommand) throws IOException {

			try {

				OutputStream os = process.getOutputStream();
				try {
					if (exitCommand != null) {
						// A failed write is ignored so that stdin is still closed and stderr still
						// read.
						os.write(exitCommand.getBytes());
						os.write(System.getProperty("line.separator").getBytes());
					}
					os.flush();
				} catch (IOException e) {
				}
				os.close();

				ArrayList<String> errorLines = readStream(process.getErrorStream());
				if (!errorLines.isEmpty()) {
					String errorText = "";
					int i = 1;
					for (String line : errorLines) {
						errorText += line;
						errorText += System.getProperty("line.separator");
					}
					for (String line : this.batchCommands) {
						errorText += i;
						errorText += ":";
						errorText += line;
						errorText += System.getProperty("line.separator");
						i++;
					}
					throw new IOException(errorText);
				}
			} finally {
				// stdout is closed unread, even when the error path throws.
				process.getInputStream().close();
			}
		}

		public void executeCommand(String command) throws IOException {
			this.batchCommands.add(command);
			OutputStream os = process.getOutputStream();
			// There is no flush here. Buffered bytes may reach the process only at close.
			os.write(command.getBytes());
			os.write(System.getProperty("line.separator").getBytes());
		}
	}

	private static final String SUDO = "sudo ";

	public LinuxRuntime() {
		if (System.getProperty("user.name").equals("root")) {
			runAsRoot = true;
		}
	}

	private String checkForSudo(String commandLine) {
		if (!this.runAsRoot) {
			commandLine = SUDO + commandLine;
		}
		return commandLine;
	}

	public void closeBatch(String commandLine) throws IOException {
		closeBatch(commandLine, null);
	}

	public void closeBatch(String commandLine, String exitCommand) throws IOException {
		// The key is the command line without the sudo prefix, as stored by startBatch. The map
		// belongs to the thread, so only the thread that started the batch finds it.
		BatchProcess process = this.activeIpProcess.get().remove(commandLine);
		if (process != null) {
			// Releases the execution slot that startBatch took.
			releaseExecution();
			process.close(exitCommand);
		}
	}

	/**
	 * Execute RUNTIME Native command. If the current user is not root the sudo
	 * prefix is automatically added.
	 *
	 * @param commandLine
	 * @return list of result lines
	 * @throws IOException
	 */
	public ArrayList<String> executeCommand(String commandLine) throws IOException {
		return executeCommand(commandLine, null, 0, false);
	}

	/**
	 * Execute RUNTIME Native command. If the current user is not root the sudo
	 * prefix is automatically added.
	 *
	 * @param commandLine the command line string passed to the OS
	 * @param options     text written to the standard input of the process
	 * @return list of result lines
	 * @throws IOException
	 */
	public ArrayList<String> executeCommand(String commandLine, String options, long timeOut, boolean skipSync)
			throws IOException {
		// If interrupted while waiting for a batch, returns an empty list without running the
		// command.
		if (!skipSync && !synchornizeExecution()) {
			return new ArrayList<>();
		}

		try {
			commandLine = checkForSudo(commandLine);

			Process p = Runtime.getRuntime().exec(commandLine);

			OutputStream os = p.getOutputStream();

			// write all options
			try {
				if (options != null) {
					os.write(options.getBytes());
				}
			} finally {
				// stdin is closed right after the options, so a command reading input sees end of
				// file.
				os.close();
			}

			// stderr is read while stdout is, so a command that fills one pipe is not left waiting
			ArrayList<String> errorLines = new ArrayList<>();
			Thread errorReader = new Thread(() -> {
				try {
					errorLines.addAll(readStream(p.getErrorStream()));
				} catch (IOException ex) {
				}
			});
			errorReader.start();
			ArrayList<String> result = readStream(p.getInputStream());
			try {
				errorReader.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}

			// Only the first stderr line is reported. stdout is dropped whenever stderr has
			// output.
			processErrorLines(p, errorLines);
			return result;
		} finally {
			// Only a slot that was claimed is given back
			if (!skipSync) {
				releaseExecution();
			}
		}
	}

	/**
	 * batch counts open batches plus running commands. Polls every 5 ms until it is zero, then
	 * claims a slot. Returns false on interrupt without claiming one.
	 */
	private boolean synchornizeExecution() {
		synchronized (this) {
			// wait batch execution to finish
			while (this.batch > 0) {
				try {
					this.wait(5);
				} catch (InterruptedException e) {
					return false;
				}
			}
			this.batch++;
		}
		return true;
	}

	/**
	 * Gives back the slot that synchornizeExecution claimed.
	 */
	private void releaseExecution() {
		synchronized (this) {
			this.batch--;
		}
	}

	/**
	 * Throws an IOException carrying the first error line, if any.
	 *
	 * @param process
	 * @param errorLines
	 * @throws IOException
	 */
	private void processErrorLines(Process process, ArrayList<String> errorLines) throws IOException {
		// Throws on the first line. An empty list returns normally.
		try {
			for (String line : errorLines) {
				throw new IOException(line);
			}
		} catch (IOException ex) {
			throw ex;
		}
	}

	/**
	 * Reads all lines of the stream and closes it.
	 *
	 * @param stream
	 * @return list of lines read
	 * @throws IOException
	 */
	private ArrayList<String> readStream(InputStream stream) throws IOException {

		ArrayList<String> result = new ArrayList<>();
		BufferedReader input = new BufferedReader(new InputStreamReader(stream));
		try {
			// read all input strings
			String line = null;
			while ((line = input.readLine()) != null) {
				result.add(line);
			}
		} finally {
			input.close();
		}
		return result;

	}

	/**
	 * Writes a command line to the standard input of the batch process started
	 * with startBatch for the given command.
	 *
	 * @param batchCommand
	 * @param commandOptions
	 * @return true if a batch process for the command was running
	 * @throws IOException
	 */
	public boolean runBatchCommand(String batchCommand, String commandOptions) throws IOException {
		// Looks up the command line without its sudo prefix in this thread's map. False means this
		// thread started no such batch.
		BatchProcess batchProcess = this.activeIpProcess.get().get(batchCommand);
		if (batchProcess != null) {
			batchProcess.executeCommand(commandOptions);
			return true;
		}
		return false;
	}

	/**
	 * Starts a batch process for the given LINUX command.
	 *
	 * @param commandLine
	 * @throws BatchException
	 * @throws IOException
	 */
	public void startBatch(String commandLine) throws BatchException, IOException {
		// The process runs the prefixed form, but the map key stays unprefixed.
		String sudoCommandLine = checkForSudo(commandLine);

		// Refused before a slot is claimed: this thread's own open batch holds one
		if (activeIpProcess.get().containsKey(commandLine)) {
			throw new BatchException();
		}

		// The slot taken here is held until closeBatch, so other executions wait meanwhile.
		if (! synchornizeExecution()) {
			return;
		}

		try {
			activeIpProcess.get().put(commandLine, new BatchProcess(Runtime.getRuntime().exec(sudoCommandLine)));
		} catch (IOException ex) {
			releaseExecution();
			throw ex;
		}
	}

	/**
	 * Each thread sees only its own batches.
	 */
	private ThreadLocal<HashMap<String, BatchProcess>> activeIpProcess = new ThreadLocal<HashMap<String, BatchProcess>>() {
		@Override
		protected HashMap<String, BatchProcess> initialValue() {
			return new HashMap<String, BatchProcess>();
		}
	};

	/**
	 * Guarded by this object's monitor.
	 */
	private int batch;
}
