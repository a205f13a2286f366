/*
 * Defines a Binder IPC contract for controlling downloads by id, code and text. A service extends
 * Stub and implements the four methods. Clients pass the IBinder they receive to Stub.asInterface
 * and get back either that same object, when it lives in their process, or a Proxy. Proxy writes
 * the interface token and arguments into a Parcel and transacts with codes 1 to 4. Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the matching method, so
 * any change to argument order or codes must be made on both sides together.
 */
package com.talbeza.android.sh_naruto;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IMGDownloadManager
  extends IInterface
{
  public abstract void cancelDownload(String id, int code)
    throws RemoteException;
  
  public abstract void enqueueDownload(String id, int code, String text)
    throws RemoteException;
  
  public abstract void pauseDownload(String id, int code, String text)
    throws RemoteException;
  
  public abstract void startDownload(String id, int code, int extra, String text)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IMGDownloadManager
  {
    public Stub()
    {
      // Registers this object under the descriptor, so queryLocalInterface returns it directly and
      // skips parceling within one process.
      attachInterface(this, "com.talbeza.android.sh_naruto.IMGDownloadManager");
    }
    
    public static IMGDownloadManager asInterface(IBinder binder)
    {
      // A null binder yields null rather than a Proxy around nothing.
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.talbeza.android.sh_naruto.IMGDownloadManager");
      if ((localInterface != null) && (localInterface instanceof IMGDownloadManager)) {
        return (IMGDownloadManager)localInterface;
      }
      // A binder from another process gets a Proxy that marshals each call.
      return new Proxy(binder);
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      // Unknown codes fall through to Binder's own handling.
      default: 
        return super.onTransact(code, data, reply, flags);
      // This code only replies with the descriptor string and reads no token.
      case 1598968902: 
        reply.writeString("com.talbeza.android.sh_naruto.IMGDownloadManager");
        return handled;
      case 1: 
        // enforceInterface throws a SecurityException if the caller's token doesn't match the
        // descriptor.
        data.enforceInterface("com.talbeza.android.sh_naruto.IMGDownloadManager");
        // Java evaluates arguments left to right, so the reads run in the order Proxy wrote them:
        // id, code, text.
        enqueueDownload(data.readString(), data.readInt(), data.readString());
        // Writing no exception marks success, which the Proxy's readException checks for.
        reply.writeNoException();
        return handled;
      case 2: 
        data.enforceInterface("com.talbeza.android.sh_naruto.IMGDownloadManager");
        cancelDownload(data.readString(), data.readInt());
        reply.writeNoException();
        return handled;
      case 3: 
        data.enforceInterface("com.talbeza.android.sh_naruto.IMGDownloadManager");
        pauseDownload(data.readString(), data.readInt(), data.readString());
        reply.writeNoException();
        return handled;
      case 4: 
        data.enforceInterface("com.talbeza.android.sh_naruto.IMGDownloadManager");
        // Both ints are read in order, code first and then extra, matching what startDownload
        // writes.
        startDownload(data.readString(), data.readInt(), data.readInt(), data.readString());
        reply.writeNoException();
        return handled;
      }
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    static class Proxy
      implements IMGDownloadManager
    {
      /**
       * The binder that every call is sent through; asBinder returns it.
       */
      private IBinder remote;
      
      Proxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      @Override
      public final void enqueueDownload(String id, int code, String text)
        throws RemoteException
      {
        // Both parcels come from the shared pool and are returned in the finally block, even when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.talbeza.android.sh_naruto.IMGDownloadManager");
          data.writeString(id);
          data.writeInt(code);
          data.writeString(text);
          // Flag 0 makes the call synchronous, so it waits for the reply.
          this.remote.transact(1, data, reply, 0);
          // Rethrows any exception the remote side wrote to the reply in place of
          // writeNoException.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void cancelDownload(String id, int code)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.talbeza.android.sh_naruto.IMGDownloadManager");
          data.writeString(id);
          data.writeInt(code);
          // Code 2 must match the cancelDownload case in onTransact.
          this.remote.transact(2, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void pauseDownload(String id, int code, String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.talbeza.android.sh_naruto.IMGDownloadManager");
          data.writeString(id);
          data.writeInt(code);
          data.writeString(text);
          this.remote.transact(3, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void startDownload(String id, int code, int extra, String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.talbeza.android.sh_naruto.IMGDownloadManager");
          data.writeString(id);
          data.writeInt(code);
          data.writeInt(extra);
          data.writeString(text);
          // Code 4 and the order of the two ints must match the case 4 reads in onTransact.
          this.remote.transact(4, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
