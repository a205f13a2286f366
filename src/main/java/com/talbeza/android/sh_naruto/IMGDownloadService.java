/*
 * Defines a Binder IPC contract for a download service as an AIDL-style Stub/Proxy pair. A client
 * turns an IBinder into an IMGDownloadService through Stub.asInterface and gets either the local
 * object or a Proxy. Each Proxy method packs its arguments into a Parcel under one of transaction
 * codes 1 to 8. The service subclasses Stub, whose onTransact unpacks the same fields in the same
 * order, calls the matching abstract method and writes back an exception marker, an int result
 * and, for the two collect calls, a filled list. The writer and reader must change together,
 * because adding, dropping or reordering one field corrupts every later read.
 */
package com.talbeza.android.sh_naruto;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IMGDownloadService extends IInterface {

	/**
	 * The service implementation extends this class; its constructor registers it as the local
	 * interface so same-process callers skip parceling.
	 */
	abstract class Stub extends Binder implements IMGDownloadService {

		/**
		 * Written as the first token of every request and returned for INTERFACE_TRANSACTION;
		 * enforceInterface rejects any request whose token differs, so both ends must use the
		 * identical string.
		 */
		private static final String DESCRIPTOR = "com.talbeza.android.sh_naruto.IMGDownloadService";

		static class Proxy implements IMGDownloadService {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final int collectPendingUrls(IMGDownloadManager mgDownloadManager, List<String> pendingUrls)
					throws RemoteException {
				int i = 0;
				// The first parcel carries the request and the second receives the reply; both
				// come from the Parcel pool and are recycled in finally even when transact or
				// readException throws.
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					// A null manager is sent as a null binder rather than skipped, so the field
					// position stays the same for the reader.
					obtain.writeStrongBinder(mgDownloadManager != null ? mgDownloadManager.asBinder() : null);
					this.remote.transact(1, obtain, obtain2, 0);
					// Rethrows any exception the service wrote with its reply, before any result
					// is read.
					obtain2.readException();
					i = obtain2.readInt();
					// The caller's list is an out parameter: it is filled in place with the
					// strings the service wrote after the count.
					obtain2.readStringList(pendingUrls);
					return i;
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public final int startDownload(String workId, String cid, long releaseDate, String metadata,
					String magazineCode, boolean processForeground, IMGDownloadManager downloadManager,
					boolean storeOutside, int downloadMode) throws RemoteException {
				int i = 0;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(workId);
					obtain.writeString(cid);
					obtain.writeLong(releaseDate);
					obtain.writeString(metadata);
					obtain.writeString(magazineCode);
					// Booleans travel as ints 1 or 0; the receiving side treats any nonzero value
					// as true.
					obtain.writeInt(processForeground ? 1 : 0);
					obtain.writeStrongBinder(downloadManager != null ? downloadManager.asBinder() : null);
					// The counter i is reused here as the storeOutside flag, so it becomes 1 only
					// when storeOutside is true.
					if (storeOutside) {
						i = 1;
					}
					obtain.writeInt(i);
					obtain.writeInt(downloadMode);
					this.remote.transact(2, obtain, obtain2, 0);
					obtain2.readException();
					return obtain2.readInt();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public final int saveImage(String workId, byte[] imageData, int imageFileType, String cid, String metadata,
					boolean processForeground, IMGDownloadManager downloadManager, boolean storeOutside, int dpi,
					int downloadMode) throws RemoteException {
				int i = 0;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(workId);
					// Written as a length followed by the bytes; a null array is sent as length -1
					// and read back as null by createByteArray.
					obtain.writeByteArray(imageData);
					obtain.writeInt(imageFileType);
					obtain.writeString(cid);
					obtain.writeString(metadata);
					obtain.writeInt(processForeground ? 1 : 0);
					obtain.writeStrongBinder(downloadManager != null ? downloadManager.asBinder() : null);
					if (storeOutside) {
						i = 1;
					}
					obtain.writeInt(i);
					// dpi and downloadMode are both ints, so swapping them on one side would go
					// unnoticed and deliver wrong values.
					obtain.writeInt(dpi);
					obtain.writeInt(downloadMode);
					this.remote.transact(3, obtain, obtain2, 0);
					obtain2.readException();
					int downloadResult = obtain2.readInt();
					return downloadResult;
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public final int collectFailedUrls(IMGDownloadManager mgDownloadManager, List failedUrls)
					throws RemoteException {
				int i = 0;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeStrongBinder(mgDownloadManager != null ? mgDownloadManager.asBinder() : null);
					this.remote.transact(4, obtain, obtain2, 0);
					obtain2.readException();
					i = obtain2.readInt();
					// Uses the Proxy's class loader to resolve the classes of the list elements as
					// they are unpacked.
					obtain2.readList(failedUrls, getClass().getClassLoader());
					return i;
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public final int queueDownload(String cid, boolean storeOutside) throws RemoteException {
				int i = 0;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(cid);
					if (storeOutside) {
						i = 1;
					}
					obtain.writeInt(i);
					this.remote.transact(5, obtain, obtain2, 0);
					obtain2.readException();
					return obtain2.readInt();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public final boolean isDownloadedTo(String cid, String targetPath) throws RemoteException {
				boolean z = false;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(cid);
					obtain.writeString(targetPath);
					this.remote.transact(6, obtain, obtain2, 0);
					obtain2.readException();
					// The service encodes its boolean as an int, so any nonzero reply means true.
					if (obtain2.readInt() != 0) {
						z = true;
					}
					return z;
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public final boolean isDownloading(String cid) throws RemoteException {
				boolean z = false;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(cid);
					this.remote.transact(7, obtain, obtain2, 0);
					obtain2.readException();
					if (obtain2.readInt() != 0) {
						z = true;
					}
					return z;
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public final boolean cancelDownload(String cid) throws RemoteException {
				boolean z = false;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken(DESCRIPTOR);
					obtain.writeString(cid);
					this.remote.transact(8, obtain, obtain2, 0);
					obtain2.readException();
					if (obtain2.readInt() != 0) {
						z = true;
					}
					return z;
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Example: in the service's own process, queryLocalInterface returns the Stub and calls
		 * run directly. From another process it returns null and a Proxy is built. A null binder
		 * yields null.
		 */
		public static IMGDownloadService asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
			if (queryLocalInterface == null
					|| !(queryLocalInterface instanceof IMGDownloadService)) {
				return new Proxy(iBinder);
			}
			return (IMGDownloadService) queryLocalInterface;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int transactCode, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean z = false;
			int result;
			ArrayList<String> pendingUrls;
			switch (transactCode) {
				// Answers the framework's descriptor query without a token check.
				case INTERFACE_TRANSACTION /*1598968902*/:
					reply.writeString(DESCRIPTOR);
					return true;
				case 1:
					data.enforceInterface(DESCRIPTOR);
					result = collectPendingUrls(IMGDownloadManager.Stub.asInterface(data.readStrongBinder()),
							pendingUrls = new ArrayList<>());
					reply.writeNoException();
					reply.writeInt(result);
					// The reply order of exception marker, count and list mirrors the reads in
					// Proxy.collectPendingUrls.
					reply.writeStringList(pendingUrls);
					return true;
				case 2:
					data.enforceInterface(DESCRIPTOR);
					result = startDownload(data.readString(), data.readString(), data.readLong(),
							data.readString(), data.readString(), data.readInt() != 0,
							IMGDownloadManager.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0,
							data.readInt());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				case 3:
					data.enforceInterface(DESCRIPTOR);
					result = saveImage(data.readString(), data.createByteArray(), data.readInt(),
							data.readString(), data.readString(), data.readInt() != 0,
							IMGDownloadManager.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0,
							data.readInt(), data.readInt());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				case 4:
					data.enforceInterface(DESCRIPTOR);
					IMGDownloadManager asInterface = IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
					ArrayList arrayList = new ArrayList();
					result = collectFailedUrls(asInterface, arrayList);
					reply.writeNoException();
					reply.writeInt(result);
					reply.writeList(arrayList);
					return true;
				case 5:
					data.enforceInterface(DESCRIPTOR);
					result = queueDownload(data.readString(), data.readInt() != 0);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				case 6:
					data.enforceInterface(DESCRIPTOR);
					// Boolean results are sent as 1 or 0 to match the Proxy's nonzero test.
					result = isDownloadedTo(data.readString(), data.readString()) ? 1 : 0;
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				case 7:
					data.enforceInterface(DESCRIPTOR);
					result = isDownloading(data.readString()) ? 1 : 0;
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				case 8:
					data.enforceInterface(DESCRIPTOR);
					boolean cancelDownload = cancelDownload(data.readString());
					reply.writeNoException();
					if (cancelDownload) {
						z = true;
					}
					reply.writeInt(z ? 1 : 0);
					return true;
				// Codes outside 1 to 8 go to Binder.onTransact, which handles framework codes and
				// returns false for others.
				default:
					return super.onTransact(transactCode, data, reply, flags);
			}
		}
	}

	/**
	 * The list is raw, so its elements must be types that Parcel.writeList can write.
	 */
	int collectFailedUrls(IMGDownloadManager downloadManager, List urls) throws RemoteException;

	int collectPendingUrls(IMGDownloadManager downloadManager, List<String> urls) throws RemoteException;

	boolean isDownloading(String cid) throws RemoteException;

	boolean isDownloadedTo(String cid, String targetPath) throws RemoteException;

	boolean cancelDownload(String cid) throws RemoteException;

	int queueDownload(String url, boolean storeOutside) throws RemoteException;

	int saveImage(String cid, byte[] data, int size, String url, String contentType, boolean force, IMGDownloadManager downloadManager, boolean storeOutside, int dpi, int isSsl) throws RemoteException;

	int startDownload(String cid, String magazineCode, long workVersion, String url, String contentType, boolean storeOutside, IMGDownloadManager downloadManager, boolean resetResumedFlag, int resumedRetryCount) throws RemoteException;
}
