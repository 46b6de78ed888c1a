/*
 * Keeps a table of MMAPI players in three parallel vectors indexed by slot, with callers using
 * slot + 1 as the sound id and 0 meaning no sound. loadSound reuses the slot of a file already
 * loaded or has registerPlayer realize a new player in a free or appended slot; playSound
 * prefetches when needed, applies loop count and volume, starts the player and records it as
 * currentPlayer. playOrQueue holds back one request while currentPlayer is busy, and playerUpdate
 * starts it at end of media, both under the class lock. pause, resume and stopAll work through
 * prefetchedSlot and pausedSlot, and a SoundManager must be constructed first because it loads
 * resources and listens to every player.
 */
package racer2;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import engine.ErrorLog;

public final class SoundManager implements PlayerListener {

    /**
     * Playback level 0..100 as stored by setVolume; 0 makes prefetch do nothing.
     */
    public static int 		volume = 100;

    /**
     * players, sources and soundTypes grow and change together, holding per slot the player, the
     * file name and the mime index; closeSound sets all three to null.
     */
    public static Vector players 	= new Vector();
    public static Vector sources 	= new Vector();
	public static Vector soundTypes = new Vector();

	/**
	 * Carries registerPlayer's result (slot, or -1 on failure) to loadSound, which then turns it
	 * into the id.
	 */
	public static int lastSlot = -1;
    /**
     * Zero-based slot last prefetched by prefetch, -1 when none; pause and resume act on it.
     */
    public static int prefetchedSlot = -1;
    public static SoundManager instance = null;
    public static Player currentPlayer = null;
    /**
     * Queued sound id (one-based), 0 when nothing is queued; only the latest playOrQueue request
     * is kept.
     */
    private static int queuedSlot = 0;
    private static int queuedLoopCount = 0;

    public static final int loadSound( final String pFilename, final byte pType ) {
		// Tone sequences (type 5) are not loaded and get id 0.
		if( 5 == pType )
			return 0;

		try {
            // avoid loading sounds twice (sound caching)
            for ( int i = 0; i < sources.size(); i++ ) {
                // Freed slots have null names and never match; a match returns the existing id.
                if ( pFilename.equals( sources.elementAt( i ) ) ) {
                    return i+1;
                }
            }

            registerPlayer( instance.getClass().getResourceAsStream( pFilename ), pType );
            // Storing the name in the new slot lets later loads of the same file hit the cache
            // above.
            sources.setElementAt( pFilename, lastSlot );
            // Converts the zero-based slot into the one-based id that is returned.
            lastSlot++;
            return lastSlot;
		} catch( Exception ex ) {
			return 0;
		}
	}

	private static int registerPlayer( final InputStream pStream, final byte pType ) {
		if( 5 == pType )
			return 0;
        Player tempPlayer = null;
        try {
            // pType picks the content type from mimeTypes; the player is realized now and
            // prefetched only when the sound is played.
            tempPlayer = Manager.createPlayer( pStream, mimeTypes[ pType ] );
            tempPlayer.realize();

            // find a free slot (a spare entry in player's list)
            lastSlot = -1;
            // Reuses the first slot emptied by closeSound before growing the vectors.
            for (int i = 0; i < players.size() && lastSlot < 0; i++) {
                if (players.elementAt(i) == null) {
                    lastSlot = i;
                }
            }
            // if not possible then we'll have to extend the list
            if ( lastSlot < 0 ) {
                lastSlot = players.size();
                players.addElement( tempPlayer );
			    // The name stays empty until loadSound stores it.
			    sources.addElement( "" );
                soundTypes.addElement( new Byte (pType ));
            } else {
                players.setElementAt( tempPlayer, lastSlot );
			    sources.setElementAt( "", lastSlot );
                soundTypes.setElementAt( new Byte(pType), lastSlot );
            }

            // The shared instance receives END_OF_MEDIA events for playOrQueue.
            tempPlayer.addPlayerListener( instance );
            return lastSlot;
        } catch( Exception ex ) {
            ErrorLog.logError( "Sound init FEHLGESCHLAGEN", ex );
            if ( tempPlayer != null ) {
                tempPlayer.close();
            }
            // With lastSlot at -1, loadSound fails to store the filename and returns 0.
            lastSlot = -1;
            return 0;
        }
	}

    // music player listener - used to mark when a player is free
    public final void playerUpdate( Player pPlayer, String pEvent, Object pData ) {
        // Only the end of the sound started last frees playback; other players ending leave the
        // queue untouched.
        // Locked like playOrQueue, so a sound queued as the current one ends is still played.
        synchronized ( SoundManager.class ) {
            if ( pPlayer == currentPlayer && pEvent.equals( PlayerListener.END_OF_MEDIA ) ) {
                currentPlayer = null; // make sound available again
                // play any queued sound
                if ( queuedSlot > 0 ) {
                    // playSound makes the queued player the new currentPlayer, so its own end can
                    // release the next queued sound.
                    playSound( queuedSlot, queuedLoopCount );
                    queuedSlot = 0;
                    queuedLoopCount = 0;
                }
            }
        }
    }

	public final static int closeSound( final int pSoundId ) {
        // Ids outside the table are ignored; closeSound returns 0 in every case.
        final int slot = pSoundId-1;

		if( slot >= players.size() || slot < 0 )
			return 0;
		Player tempPlayer = ( Player )players.elementAt( slot );
		if( tempPlayer != null )
		{
			tempPlayer.close();
		}
		// Nulling all three entries lets registerPlayer reuse the slot and keeps loadSound's cache
		// from matching it.
		players.setElementAt( null, slot );
		sources.setElementAt( null, slot );
		soundTypes.setElementAt( null, slot );
		return 0;
	}

    public static void prefetch( int pSlot, int pLoop ) {
        pSlot--;
        if ( pSlot >= players.size() || pSlot < 0 ) {
            return;
        }
        Player tempPlayer = ( Player )players.elementAt( pSlot );
        // A muted volume or a loop count of 0 leaves the player untouched.
        if ( tempPlayer == null || volume == 0 || pLoop == 0 ) {
            return;
        }

        // A closed player is rebuilt from the stored name and type, prefetched and put back in the
        // same slot after stopping everything; prefetchedSlot stays at the -1 set by stopAll.
        if ( tempPlayer.getState() == Player.CLOSED ) {
            try {
                stopAll();
                // re-create this player if it is closed
                Player tempPlayer2 = Manager.createPlayer( instance.getClass().getResourceAsStream( (String)sources.elementAt( pSlot ) ), mimeTypes[ ((Byte)soundTypes.elementAt( pSlot )).byteValue() ] );
                tempPlayer2.realize();
                tempPlayer2.prefetch();
                tempPlayer2.addPlayerListener( instance );
                players.setElementAt(  tempPlayer2, pSlot );
            } catch( Exception ex ) {
                ErrorLog.logError( "reinitialisierung (da CLOSED) FEHLGESCHLAGEN!", ex );
            }
            return;
        }
        // Switching slots first stops and deallocates every prefetched or started player, so only
        // this slot is left prefetched.
        if ( pSlot != prefetchedSlot ) {
            stopAll();
            prefetchedSlot = pSlot;
            try {
                tempPlayer.prefetch();
            } catch( Exception ex ) {
                ErrorLog.logError( "prefetch FEHLGESCHLAGEN", ex );
            }
        } else {
            // same slot again: stop the player unless resuming one that is not started
            if ( !resuming || tempPlayer.getState() == Player.STARTED ) {
                try {
                    tempPlayer.stop();
                } catch( Exception ex ) {
                    ErrorLog.logError( "stop FEHLGESCHLAGEN", ex );
                }
            }

        }
    }

    public static boolean resuming = false;

	public final static void playSound( int pSoundId, int pLoop ) {
        final int slot = pSoundId-1;

		if( slot >= players.size() || slot < 0 )
			return;
        // prefetch may replace a closed player in the vector, so the player is read again
        // afterwards.
        if ( ( ( Player )players.elementAt( slot ) ).getState() != Player.PREFETCHED ) {
            prefetch( slot + 1, pLoop );
        }
		Player tempPlayer = ( Player )players.elementAt( slot );

        // Setup looping
        if (!resuming) {
            try {
                tempPlayer.setMediaTime( 0 );
            } catch( Exception ex ) {
                // ignored
            }
            try {
                // -1 loops forever
                if ( pLoop < -1 ) {
                    pLoop = -1;
                }
                tempPlayer.setLoopCount( pLoop );
            } catch( Exception ex ) {
                ErrorLog.logError( "setLoopCount", ex );
            }
        }
        // Unmutes and applies the current volume before every start.
        VolumeControl vc = ( VolumeControl )tempPlayer.getControl( "VolumeControl" );
        if ( vc != null ) {
            vc.setMute( false );
            vc.setLevel( volume );
        }

        try {
            tempPlayer.start();
        } catch( Exception ex ) {
            ErrorLog.logError( "start", ex );
        }
        // currentPlayer is set even when start failed, and the resume state is cleared for the
        // next call.
        currentPlayer = tempPlayer;
        resuming = false;
        pausedSlot = -1;
	}

    public static int pausedSlot = -1;

    public static final void resume() {
        // Resumes only the slot that pause stopped while it is still the prefetched one; stopAll,
        // including through a prefetch of another slot, clears pausedSlot.
        if (  pausedSlot == -1 || pausedSlot != prefetchedSlot ) {
            return;
        }
        resuming = true;
        // resuming makes playSound skip the rewind and loop setup, so the loop count 1 passed here
        // is not applied.
        playSound( pausedSlot + 1, 1 );
    }

    public static final void pause() {
        if (  prefetchedSlot >= players.size() || prefetchedSlot < 0 ) {
            return;
        }
        Player tempPlayer = ( Player )players.elementAt( prefetchedSlot );
        // Only a started player is paused, and its slot is recorded only if stop succeeds.
        if (  tempPlayer != null && tempPlayer.getState() == Player.STARTED ) {
            try {
                tempPlayer.stop();
                pausedSlot = prefetchedSlot;
            } catch( Exception ex ) {
                return;
            }
        }
    }

    public static final void stopAll() {
        // Clears the current, queued, paused and prefetched state, then stops and deallocates each
        // prefetched or started player.
        currentPlayer = null;
        resuming = false;
        pausedSlot = -1;
        prefetchedSlot = -1;
        queuedSlot = 0;
        queuedLoopCount = 0;
		for( int i = 0; i < players.size(); i++ )
		{
            Player tempPlayer = ( Player )players.elementAt( i );

			if( tempPlayer != null &&
				( tempPlayer.getState() == Player.PREFETCHED ||
				  tempPlayer.getState() == Player.STARTED ) ) {
					try {
						tempPlayer.stop();
					} catch( Exception ex ) {
                        ErrorLog.logError( "Stop Fehlgeschlagen", ex );
                    }
				try {
                    tempPlayer.deallocate();
                } catch( Exception ex ) {
                    ErrorLog.logError( "deallocate Fehlgeschlagen", ex );
                }
			}
		}
	}

	public final static int setVolume( final int pVolume ) {
		// Clamps to 0..5 steps and stores the level as a percentage. Example: 3 gives volume 60; 9
		// is clamped to 5, giving volume 100, and 5 is returned.
		final int tempVolume = ( pVolume < 0 ) ? 0 : ( pVolume > 5 ) ? 5 : pVolume;
		volume = tempVolume * 20;
		return tempVolume;
	}

    /**
     * Called to play a sound only when the choosen player is free.
     * For LOOP_FOREVER loops on the way, must stop the player manually
     * for this to be of use.
     */
    public static synchronized final void playOrQueue( int pSlot, int pLoop ) {
        // The id is converted to a slot only for the range check; the id itself is what gets
        // played or queued.
        pSlot--;
        if ( pSlot >= players.size() || pSlot < 0 ) {
            return;
        }
        if ( currentPlayer == null ) {
            playSound( pSlot + 1, pLoop );
        } else {
            // While a player is busy, this request replaces any earlier queued one.
            queuedSlot = (pSlot + 1);
            queuedLoopCount = pLoop;
        }
    }

    /**
     * Indexed by the pType byte; loadSound and registerPlayer refuse index 5 before it is used.
     */
    public static final String mimeTypes[] = {
		"audio/x-wav",	// WAV		 00
		"audio/mpeg",	// MP3 		 01
		"audio/x-mmf", 	// SMAF/MLD  02
		"audio/amr",	// AMR		 03
		"audio/midi", 	// MIDI 	 04
		"audio/x-tone-seq"// tone sequence 05
	};

	public SoundManager() {
        // Only the first instance becomes the shared listener and resource loader.
        if ( instance == null ) {
            instance = this;
        }
	}

}
