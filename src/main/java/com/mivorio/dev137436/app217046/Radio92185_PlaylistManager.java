/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. A LOAD reads a saved file, rejects it when it is older than
 * the requested maximum age, and keeps the result in the static loadedPlaylist. An EXPAND builds a
 * new playlist from that one plus four string-array resources and can chain into a save, and a
 * SAVE writes loadedPlaylist to a file. Every status change is stored both in a field and in
 * shared preferences, so the static helpers can query progress from other components. A CANCEL is
 * handled in onStartCommand on the main thread, where it flags the current loader or expander, and
 * the worker then reports the operation as cancelled instead of delivering a result.
 */
package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio92185_PlaylistManager extends IntentService
{
   /**
    * Shared by every instance of the service and by callers of getPlaylist and setPlaylist. LOAD
    * and EXPAND replace it only on success, and EXPAND and SAVE read it as their input.
    */
   private static Playlist loadedPlaylist;

   /**
    * Written only through setStatus. It is volatile because onDestroy reads it on the main thread
    * while the worker writes it, and broadcastError and the not-loaded broadcast send its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL in onStartCommand on the main thread, and checked by the worker before an
    * expansion starts and after each load or expansion.
    */
   private volatile boolean cancelled;
   /**
    * Holds the loader of the latest load or save, so the main thread can mark it cancelled from
    * onStartCommand or onDestroy.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;


   public Radio92185_PlaylistManager()
   {
      super( "Radio92185_PlaylistManager" );
   }


   /**
    * Returns the playlist from the last successful LOAD or EXPAND, or from setPlaylist, and null
    * until one of these has happened.
    */
   static Playlist getPlaylist()
   {
      return loadedPlaylist;
   }


   /**
    * Returns null unless the file was read fully and is young enough. On null, status is
    * NOT_FOUND, ERROR_LOADING or STALE. After a cancel it stays as the caller set it. A
    * maxAge of 0 or less turns off the age check. With maxAge one day (86,400,000 ms), a file
    * 3,600,000 ms old is FRESH. A timestamp in the future gives a negative age and counts as
    * STALE.
    */
   private Playlist loadPlaylist( String filename, long maxAge )
   {
      Playlist playlist = null;

      // Stored in the field before reading, so a CANCEL that arrives during readFile can reach it.
      loader = new Playlist.PlaylistLoader();

      if ( loader != null )
      {
         try
         {
            // Taken before reading, so the time spent in readFile does not add to the file's age.
            long currentTimestamp = System.currentTimeMillis();
            loader.readFile( this, filename );
            // A cancelled read falls through both branches, which leaves the null result for
            // onHandleIntent to report as cancelled.
            if ( !loader.isCancelled() && !loader.isFailed() )
            {
               long fileAge = currentTimestamp - loader.savedAtMillis;
               if ( maxAge <= 0 || ( fileAge >= 0 && fileAge <= maxAge ) )
               {
                  playlist = loader.createPlaylist( this );
                  setStatus( PlaylistStatus.FRESH );
               }
               else
               {
                  setStatus( PlaylistStatus.STALE );
               }
            }
            else if ( loader.isFailed() )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
            }
         }
         catch ( FileNotFoundException fnfe )
         {
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }

      return playlist;
   }


   /**
    * Reads the status that setStatus persisted, so it works from any component and after the
    * service has stopped, and returns UNKNOWN if none was ever written. setStatus stores only enum
    * names, so valueOf gets a name it knows.
    */
   static PlaylistStatus getStatus( ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager", MODE_PRIVATE );
      if ( prefs != null && prefs.contains( "STATUS" ) )
      {
         status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
      }

      return status;
   }


   static void setPlaylist( Playlist playlist )
   {
      loadedPlaylist = playlist;
   }


   /**
    * Ends either in SAVED with a PLAYLIST_SAVED broadcast that carries the filename, or in
    * ERROR_SAVING with an error broadcast when the playlist or filename is null or empty, or when
    * writeFile throws.
    */
   private void savePlaylist( Playlist playlist, String filename )
   {
      if ( playlist != null && filename != null && !"".equals( filename ) )
      {
         // While the status is SAVING, onDestroy leaves this loader alone, so the write is not cut
         // off.
         setStatus( PlaylistStatus.SAVING );
         loader = new Playlist.PlaylistLoader( playlist );
         if ( loader == null )
         {
            return;
         }
         try
         {
            loader.writeFile( this, filename );

            setStatus( PlaylistStatus.SAVED );

            Intent broadcast = new Intent();
            broadcast.setAction( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", filename );
            sendBroadcast( broadcast );

            return;
         }
         catch ( IOException ex )
         {
            ex.printStackTrace();
         }
      }

      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
   }


   /**
    * Updates the field first, then stores the name with commit(), which writes synchronously, so
    * getStatus in another component sees the new value once this returns.
    */
   private void setStatus( PlaylistStatus status )
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager", MODE_PRIVATE );
      if ( prefs != null )
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if ( prefsEditor != null )
         {
            prefsEditor.putString( "STATUS", status.name() );
            prefsEditor.commit();
         }
      }
   }


   /**
    * Sends the current status field, so callers set the failure or cancel status before calling.
    * The filename and playlist id are added only when they are non-null.
    */
   private void broadcastError( String filename, String playlistId )
   {
      Intent broadcast = new Intent();
      broadcast.setAction( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.ERROR" );
      broadcast.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.STATUS", status.name() );
      if ( filename != null )
      {
         broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", filename );
      }
      if ( playlistId != null )
      {
         broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.PLAYLIST_ID", playlistId );
      }
      sendBroadcast( broadcast );
   }


   static boolean isExpanding( ContextWrapper context )
   {
      return getStatus( context ) == PlaylistStatus.EXPANDING;
   }


   /**
    * These helpers read the persisted status, not the field, so they can answer from outside the
    * running service.
    */
   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = getStatus( context );
      return status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING;
   }


   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = getStatus( context );
      return status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING;
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
   }


   /**
    * Marks an unfinished loader cancelled unless a save is running, and cancels an unfinished
    * expander in every case.
    */
   @Override
   public void onDestroy()
   {
      if ( status != PlaylistStatus.SAVING &&
           loader != null && ( loader.isPending() || loader.isRunning() ) )
      {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
      {
         expander.cancel();
      }

      super.onDestroy();
   }


   /**
    * Runs on the worker thread, one queued intent at a time. The first setStatus of each action
    * makes the static helpers report the service as busy while that action runs.
    */
   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();

         if ( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.LOAD".equals( action ) )
         {
            setStatus( PlaylistStatus.LOADING );
            String filename = intent.getStringExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME" );
            // Defaults to one day when the sender gives no maximum age. A value of 0 or less turns
            // off the age check in loadPlaylist.
            long maxAge = intent.getLongExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                DateUtils.DAY_IN_MILLIS );
            Playlist playlist = null;

            if ( filename != null && !"".equals( filename ) )
            {
               playlist = loadPlaylist( filename, maxAge );

               // Cancellation wins over any result, so a playlist read just before a CANCEL is
               // dropped and loadedPlaylist keeps its old value.
               if ( cancelled ||
                    ( loader != null && loader.isCancelled() ) ||
                    ( expander != null && expander.isCancelled() ) )
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               }
               else
               {
                  if ( playlist != null )
                  {
                     if ( playlist != null )
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getPlaylist finds the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( broadcast );
                     }
                  }
                  else
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                     // Carries the status that loadPlaylist set, such as NOT_FOUND or STALE, so
                     // receivers can tell a missing file from an outdated one.
                     broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.STATUS", status.name() );
                     broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", filename );
                     sendBroadcast( broadcast );
                  }
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
         }
         else if ( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.EXPAND".equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            boolean expandAndSave = false;
            // Expands whatever the last LOAD, EXPAND or setPlaylist left. With nothing loaded, the
            // action ends in ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;
            Playlist tracks = null;

            if ( playlist != null )
            {
               String playlistId = playlist.id;

               int filesResId = intent.getIntExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILES_RES_ID", 0 );
               int titlesResId = intent.getIntExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.TITLES_RES_ID", 0 );
               int descriptionsResId = intent.getIntExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
               int trackTypesResId = intent.getIntExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

               String filename = intent.getStringExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME" );
               // A null filename passes this test, so the save flag is still read, and
               // savePlaylist then rejects the null name with ERROR_SAVING.
               if ( !"".equals( filename ) )
               {
                  expandAndSave = intent.getBooleanExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
               }

               if ( !cancelled && playlist != null )
               {
                  Resources r = getResources();
                  if ( r != null )
                  {
                     // The new playlist keeps the source's id and title and copies its
                     // description, image URL, author and link. Its tracks come from the four
                     // string-array resources, and a missing resource id extra reads as 0.
                     expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                     if ( expander != null )
                     {
                        String[] files = r.getStringArray( filesResId );
                        String[] titles = r.getStringArray( titlesResId );
                        String[] descriptions = r.getStringArray( descriptionsResId );
                        String[] trackTypes = r.getStringArray( trackTypesResId );

                        final Playlist.PlaylistExpander exp = expander;
                        exp.description = playlist.description;
                        exp.imageUrl = playlist.imageUrl;
                        exp.author = playlist.author;
                        exp.link = playlist.link;
                        tracks = exp.expand( files, titles, descriptions, trackTypes ).build();
                     }
                  }
               }

               // A CANCEL during expansion discards the built playlist and reports
               // CANCELLED_EXPANDING with the source playlist's id.
               if ( cancelled || ( expander != null && expander.isCancelled() ) )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlistId );
               }
               else if ( tracks != null )
               {
                  setStatus( PlaylistStatus.EXPANDED );

                  if ( tracks != null )
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                     // The expanded playlist replaces loadedPlaylist before the broadcast, which
                     // carries its id.
                     loadedPlaylist = tracks;
                     broadcast.putExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.PLAYLIST_ID", tracks.id );
                     sendBroadcast( broadcast );
                  }

                  if ( expandAndSave )
                  {
                     // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                     // ERROR_SAVING.
                     savePlaylist( tracks, filename );
                  }
               }
               else
               {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
         }
         else if ( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.SAVE".equals( action ) )
         {
            // SAVING is set before the filename is checked, so even a rejected save passes through
            // SAVING before ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra( "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME" );

            savePlaylist( playlist, filename );
         }
         else if ( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.CANCEL".equals( action ) )
         {
            // cancelling is handled in onStartCommand
         }
      }
   }


   /**
    * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
    * effect while the worker is still busy with an earlier intent.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         if ( "com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.CANCEL".equals( action ) )
         {
            cancelled = true;
            if ( loader != null )
            {
               // Stops the loader by setting its state directly, and the worker sees this through
               // isCancelled once loadPlaylist returns.
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if ( expander != null )
            {
               expander.cancel();
            }

            stopSelf();
         }
      }

      // The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
      return super.onStartCommand( intent, flags, startId );
   }


}
