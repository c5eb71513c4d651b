/*
 * Drives a picture slideshow for one camera. It keeps a time-ordered, sliding list of picture
 * names and starts a data service with intents to ask for more names, single pictures and
 * commented entries. The answers come back as broadcasts to onReceive. loadInitialArray fills the
 * list around a start time, showFirstPic picks the first picture at or after it, and while playing
 * each arrived picture requests the next one, so playback is a chain of requests and responses.
 * actIndex, direction and picSpeed are shared by all these paths, and setTarget and setController
 * must run before playback because the image, text and play button views are used without checks.
 */
package de.elradex.hofbild;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class HofbildPicList extends BroadcastReceiver {

    /**
     * Request modes for workAuftrag; only GET_NAMES, GET_PICTURE and FIND_CMT build a request URL
     * there.
     */
    public static final int GET_NAMES = 0;
    public static final int GET_PICTURE = 1;
    public static final int FIND_CMT = 2;
    public static final int SAVE_CMT = 3;
    public static final int DEL_CMT = 4;
    /**
     * Prefix of the request actions sent to the data service.
     */
    public static final String PACK_PREFIX = "de.elradex.hofbild.";
    
    /**
     * The counts below and PICMAX_SIZE are multiplied by picSpeed / 1000 where used, so at the
     * default picSpeed of 3000 each becomes three times as many list entries, e.g. 7 gives 21.
     */
    private static final int PICDELTA_COUNT  =  7; // wieviele Bilder vor/hinter aktuellem Bild unterschreiten
    private static final int PICDELTATOP_COUNT  = 11; // um diese Anzahl Bilder unterschreiten
                                               // ab welchem Bild neue Liste laden
    private static final int PICDELTATAIL_COUNT  = 13; // um diese Anzahl Bilder unterschreiten
                                               // ab welchem Bild neue Liste laden (zweiter Test)
    private static final int PICGET_COUNT   = 11; // so viele Bilder laden, wenn Liste abgearbeitet
    private static final int PICREMTOP_COUNT   = 13; // wenn so viele Bilder geladen, bereinigen  
    private static final int PICREMTAIL_COUNT  = 11; // wenn so viele Bilder geladen, bereinigen  
    /**
     * At default speed the name list may hold 83 * 3 = 249 entries before cleanFilenames trims it.
     */
    private static final int PICMAX_SIZE  = 83; 
    // maximale Anzahl, bis die Namensliste bereinigt wird
    
    private HofbildPictures hbp = null;
    /**
     * Time-ordered picture names; backward loads insert at the head and forward loads append, with
     * actIndex shifted so it keeps its item when the head grows or shrinks.
     */
    private ArrayList <HofbildPicItem> picList = null;
    
    /**
     * While true, each arrived picture requests the next one.
     */
    private boolean picRunning = false; // Bilder eigenmaechtig laden
    /**
     * Set once the four response actions are registered; workAuftrag registers lazily and clean
     * unregisters.
     */
    private boolean receiverOk = false;
    private int actIndex = 0;
    /**
     * -1 backward, 1 forward; stays 0 until the first step, run or play.
     */
    private int direction = 0; // run forward 
    private long startFrom = 0; // Erste Startzeit
    /**
     * showFirstPic sets this and delayedRunFrom when the wanted start lies beyond the loaded
     * names; the next names response retries with that time.
     */
    private boolean firstPicDelayed = false;
    private long delayedRunFrom = -1;
    /**
     * Set to NOPIC_DELAY when a step leaves the list; each names response then steps again,
     * passing that delay on, until a next picture exists.
     */
    private long delayTime = 0; // wenn >0 zeitverzoegerter Zugriff
    /**
     * Delay in milliseconds, i.e. two minutes, passed with the repeated names request after the
     * list end.
     */
    private static final int NOPIC_DELAY = 120000;

    private Context context = null;
    private ImageView hbiv = null;
    private TextView hbdatetv = null;
    private TextView hbcmtv = null;
    private TextView hbstatv = null;
    private ImageButton cmtBackButton = null;
    private ImageButton cmtNextButton = null;
    private ImageButton incrSpdButton = null;
    private ImageButton decrSpdButton = null;
    private ImageButton backButton = null;
    private ImageButton forButton = null;
    private ImageButton stepbButton = null;
    private ImageButton stepfButton = null;
    private ImageButton plpaButton = null;
    
    private int picWidth = 480;
    private int picHeight = 360;
    /**
     * Pictures per second times 1000, so 3000 means three per second and a frame period of 1000000
     * / 3000 = 333 ms.
     */
    private int picSpeed = 3000;
    
    /**
     * startTime and anzPic give the rate since the last start; reqTime and respTime stamp the last
     * picture request and response for pacing.
     */
    private long startTime = 0;
    private long reqTime = 0;
    private long respTime = 0;
    private int anzPic = 0;
    
    private HofbildCam cam = null;
    private SimpleDateFormat sdfn = null;
    private NumberFormat nrf = null;

    // Konstruktor 
    public HofbildPicList(HofbildPictures _hbp, Context _context, HofbildCam _cam)
    {
        hbp = _hbp;
        context = _context;
        cam = _cam;
        
        // Initial capacity 3000 * 11 / 200 = 165 at the default speed; the list grows past it as
        // needed.
        picList = new ArrayList<HofbildPicItem>(picSpeed * PICGET_COUNT / 200);
        // Dates show the weekday in the device locale; nrf formats rates with exactly one decimal.
        sdfn = new SimpleDateFormat("EE dd.MM.yyyy HH:mm:ss",Locale.getDefault());
        nrf = NumberFormat.getNumberInstance();
        nrf.setMinimumFractionDigits(1);
        nrf.setMaximumFractionDigits(1);
        
    } // Konstruktor 
   

    /**
     * Registers this receiver for the four response actions of the data service, all handled by
     * onReceive.
     */
    private void registerReceivers()
    {
        IntentFilter intentFilter = new IntentFilter("de.elradex.hofbild.resp_names");
        registerLocal(intentFilter);
        
        intentFilter = new IntentFilter("de.elradex.hofbild.resp_picture");
        registerLocal(intentFilter);
        
        intentFilter = new IntentFilter("de.elradex.hofbild.resp_comment");
        registerLocal(intentFilter);

        intentFilter = new IntentFilter("de.elradex.hofbild.resp_erra");
        registerLocal(intentFilter);
        
        receiverOk = true;
        
    } // registerReceivers


    private void registerLocal(IntentFilter intentFilter)
    {
        // RECEIVER_NOT_EXPORTED, available from Android 13 on, keeps broadcasts from other apps
        // out of this receiver.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, intentFilter);
    } // registerLocal
    
    
    /**
     * Requests names around the start time in both directions, 39 forward for display and 33
     * backward for pausing at default speed. On an empty list neither passes a last picture name,
     * and both answers arrive asynchronously.
     */
    public void loadInitialArray(long from)
    {
        startFrom = from;
        loadFileNames( from, 1, 0, picSpeed * PICREMTOP_COUNT / 1000); // fuer Anzeige
        loadFileNames( from, -1, 0, picSpeed * PICGET_COUNT / 1000); // fuer Pause
        
    } // loadInitialArray
    
    
    /**
     * If the list is empty or all names are older than runFrom, the time is kept and the next
     * names response calls this again, so the first picture waits for more names.
     */
    public void showFirstPic(long runFrom)
    {
        if ( picList.size() != 0)
        {
            // 1. subtest, wenn Startzeit vor dem ersten Bild liegt
            int ind = -1;
            for ( int i = 0; i < picList.size(); i++)
            {
                if ( picList.get(i).getDatum() >= runFrom)
                {
                    ind = i;
                    break;
                }
            }
    
            if ( ind < 0) //wenn dieses Bild nicht in der Liste steht, warten
            { 
                delayedRunFrom = runFrom;
                firstPicDelayed = true;
            } 
            else
            {
                actIndex = ind;
                // direction may still be 0 here, so the request carries no direction.
                loadPicture( picList.get(actIndex), direction);  
            }
        } 
        else
        {
            delayedRunFrom = runFrom;
            firstPicDelayed = true;
        }
        
    } // showFirstPic
 

    /**
     * One unregisterReceiver call removes all four registrations. pause touches the play button
     * and image view, so setController and setTarget must have run.
     */
    public void clean()
    {
        pause();

        picList.clear();
        if ( receiverOk)
        {
            context.unregisterReceiver(this);
            receiverOk = false;
        }
        
    } // clean
    
    
    /**
     * Falls back to the initial start time while no names are loaded.
     */
    public long getRunFrom()
    {
        return ( picList.size() > 0 ? picList.get(actIndex).getDatum() : startFrom);
        
    } // getRunFrom
    
    
    /**
     * _picParams is parsed as width x height / pictures per second, e.g. "480x360/3" gives 480,
     * 360 and picSpeed 3000.
     */
    public void setTarget( ImageView _hbiv, TextView _hbdatetv,
            TextView _hbcmtv, TextView _hbstatv, String _picParams)
    {
        hbiv = _hbiv;
        hbdatetv = _hbdatetv;
        hbcmtv = _hbcmtv;
        hbstatv = _hbstatv;

        int posX = _picParams.indexOf('x');
        int posSlash = _picParams.indexOf('/');
        picWidth = Integer.valueOf(_picParams.substring(0, posX));
        picHeight = Integer.valueOf(_picParams.substring(posX + 1, posSlash));
        picSpeed = Integer.valueOf(_picParams.substring(posSlash + 1)) * 1000;
        
        hbiv.setMaxWidth(picWidth);
        hbiv.setMaxHeight(picHeight);
        
    } // setTarget
    
    
    /**
     * Wires the playback buttons from hbButtons and the comment navigation buttons from
     * hbComments.
     */
    public void setController( View hbButtons, View hbComments)
    {
        backButton = (ImageButton) hbButtons.findViewById(R.id.RunBackButton);
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                runBack();
            }
        });
        
        forButton = (ImageButton) hbButtons.findViewById(R.id.RunForButton);
        forButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                runFor();
            }
        });
        
        stepbButton = (ImageButton) hbButtons.findViewById(R.id.StepBackButton);
        stepbButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                stepBack();
            }
        });
        
        stepfButton = (ImageButton) hbButtons.findViewById(R.id.StepForButton);
        stepfButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                stepFor();
            }
        });
        
        plpaButton = (ImageButton) hbButtons.findViewById(R.id.PlayPauseButton);
        plpaButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                playPause();
            }
        });
        
        decrSpdButton = (ImageButton) hbButtons.findViewById(R.id.DecSpdButton);
        decrSpdButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                // Integer compound assignment truncates: 3000 / √2 becomes 2121 and a second press
                // 1499, so two presses roughly halve the speed; all derived counts shrink with it.
                picSpeed /= Math.sqrt(2);
            }
        });
        
        incrSpdButton = (ImageButton) hbButtons.findViewById(R.id.IncSpdButton);
        incrSpdButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                // 3000 * √2 becomes 4242; the new value applies at the next pacing and list-size
                // calculation.
                picSpeed *= Math.sqrt(2);
            }
        });
        
        cmtBackButton = (ImageButton) hbComments.findViewById(R.id.CmtBackButton);
        cmtBackButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                goToCmt(-1);
            }
        });
        
        cmtNextButton = (ImageButton) hbComments.findViewById(R.id.CmtNextButton);
        cmtNextButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override  public void onClick( View _v) 
            {
                goToCmt(1);
            }
        });
    } // setController
    
    
    /**
     * Asks for nrFiles names from `from` in ldirection; the basename of the outermost loaded
     * picture on that side goes along as lastbild, empty while the list is empty.
     */
    public void loadFileNames( long from, int ldirection, long delay, int nrFiles)
    {
        String bildName = "";
        if ( picList.size() > 0)
        {   
            if ( ldirection < 0) // auch vorne auffuellen ???
                bildName = picList.get(0).getBasename();
            else
                bildName = picList.get( picList.size() - 1).getBasename();
        }
        workAuftrag( cam, GET_NAMES, from, bildName, null, ldirection, nrFiles, delay);
    }
   
    
    // von loadNextPicture aufgerufen
    private void loadPicture( HofbildPicItem picItem, int ldirection)
    {
        long delay = 0;
        // While playing, the wait is the frame period minus the last round trip, clamped at zero:
        // at 3000 the period is 333 ms, so a 120 ms round trip leaves 213 ms. Single steps are not
        // delayed.
        if ( picRunning) // eigener Takt einhalten
        {
            delay = (1000000 / picSpeed) - (respTime - reqTime); //  Zeit, bis das Bild angezeigt werden sollte 
            if ( delay < 0) delay = 0;
        }

        // Stamped before sending so the next loadPicture can measure this round trip against
        // respTime.
        reqTime = new java.util.Date().getTime();
        workAuftrag( cam, GET_PICTURE, 0, null, picItem, ldirection, 0, delay);
                
    } // loadPicture
    
    
    // von addPicItems aufgerufen
    private void cleanFilenames()
    {
        // Trims only past 249 names at default speed. Forward play drops the oldest 39 and shifts
        // actIndex by the same count, e.g. 260 names with actIndex 100 become 221 names with
        // actIndex 61; otherwise the tail is cut back by 33. Bitmaps are released before each
        // removal.
        if ( picList.size() > picSpeed * PICMAX_SIZE / 1000 ) // vorne oder hinten bereinigen
        {
            if ( direction > 0) // vorne loeschen
            {
                int newSize = picList.size() - picSpeed * PICREMTOP_COUNT / 1000;
                while( picList.size() > newSize)
                {
                    picList.get(0).releaseBitmap();
                    picList.remove(0);
                }
                actIndex -= picSpeed * PICREMTOP_COUNT / 1000;
            } 
            else // hinten loeschen
            {
                // e.g. 260 names: lInd is 227, and removing at 227 repeatedly leaves 227 entries.
                int lInd = picList.size() - picSpeed * PICREMTAIL_COUNT / 1000;
                while( picList.size() > lInd)
                {
                    picList.get(lInd).releaseBitmap();
                    picList.remove(lInd);
                }
            }
        }
        // Runs even when nothing was trimmed.
        System.gc();
        
    } // cleanFilenames
    
    
    /**
     * Frees bitmaps behind the playing direction, keeping the current entry and its direct
     * neighbour. Walking outward from two steps away, it stops at the first entry without a
     * bitmap; direction 0 takes the backward branch.
     */
    private void cleanBitmaps()
    {
        int lInd;
        if ( direction > 0) // vorne loeschen
        {
            for ( lInd = actIndex - 2; lInd >= 0; lInd--)
            {
                if ( picList.get(lInd).getBitmap() != null)
                    picList.get(lInd).releaseBitmap();
                else
                    break;
            }
        } 
        else // hinten loeschen
        {
            for ( lInd = actIndex + 2; lInd < picList.size(); lInd++)
            {
                if ( picList.get(lInd).getBitmap() != null)
                    picList.get(lInd).releaseBitmap();
                else
                    break;
            }
        }
        System.gc();
        
    } // cleanBitmaps
    
    
    private void loadNextPicture(long delay)
    {
        // Before the first names have arrived there is nothing to step to; showFirstPic follows them.
        if ( picList.size() == 0) return;
        int newIndex = actIndex + direction;
        // Within delta of either end (21 at default speed) 33 more names are requested beyond the
        // outer picture on the playing side, while the step itself uses the current list.
        int delta = picSpeed * PICDELTA_COUNT / 1000;
        if ( newIndex < delta ||
                newIndex >= picList.size() - delta )
        {
            // Listen aktualisieren
            long l_from;
            // direction 0 counts as forward here.
            if ( direction < 0)
                l_from = picList.get(0).getDatum();
            else
                l_from = picList.get( picList.size() - 1).getDatum();
            loadFileNames(
                    l_from,
                    direction,
                    delay,
                    picSpeed * PICGET_COUNT / 1000); // fuer Anzeige
        }
        if (newIndex >= 0 && newIndex < picList.size())
        {
            delayTime = 0;
            actIndex = newIndex;
            loadPicture(picList.get(actIndex), direction);
        }
        else
        {
            // The status call with no count and no delay pauses playback; the names response later
            // steps again because delayTime is set.
            delayTime = NOPIC_DELAY;
            setStatText(0, startTime, respTime, 0);
        }
        
    } // loadNextPicture
    

    /**
     * The direction parameter shadows the field here. Backward names go to the head in their given
     * order and actIndex moves by their count so it marks the same picture, e.g. 5 becomes 38
     * after 33 names. cleanFilenames then trims using the field direction.
     */
    private void addPicItems( ArrayList <String> array, int direction)
    {
        int count = 0;
        if ( direction < 0) // moeglichst an den Anfang anhaengen
        {
            for( Object elem : array)
            {
                HofbildPicItem item = new HofbildPicItem( (String)elem);
                picList.add( count, item);
                count++;
            }
            actIndex += count;
            
        }
        else // am Ende anhaengen
        {
            for( Object elem : array)
            {
                HofbildPicItem item = new HofbildPicItem( (String)elem);
                picList.add( picList.size(), item);
                count++;
            }
        }
        cleanFilenames();
        
    } // addPicItems
    

    /**
     * Builds one request: camera URL plus a mode-specific script and query, with the user added,
     * as intent data, and DELAY, DIRECTION and the mode's action. Receivers are registered before
     * any request is sent.
     */
    private String workAuftrag(HofbildCam cam, int mode,
            long from, String bildName, HofbildPicItem item, int ldirection, int nrFiles, long delay)
    {   
        String erg = null;
        if ( ! receiverOk) registerReceivers();

        String user = cam.getUserInfo();
        String urls = cam.getURL().toExternalForm();
        
        String action = null;
        
        Intent intent = new Intent( hbp, HofbildDataService.class);
        intent.putExtra("de.elradex.hofbild.DELAY", delay);
        intent.putExtra("de.elradex.hofbild.DIRECTION", ldirection);
        
        switch (mode)
        {
            case GET_NAMES:
                urls += "/getfilename.php?base="+cam.getBase()+"&from="+from
                    +"&lastbild="+bildName
                    +"&offset="+ldirection
                    +"&nrfiles="+nrFiles;
                action = ( PACK_PREFIX + "get_names");
                break;

            case GET_PICTURE:
                // picsize asks for the size parsed in setTarget.
                urls += "/getPictureJSON.php?entry="+item.getEntry()+"&mode=1"
                        +"&picsize="+picWidth+"x"+picHeight;
                action = ( PACK_PREFIX + "get_picture");
                break;

            case FIND_CMT:
                // Without names yet, 0 for both asks for the names around the entry found.
                long minTime = ( picList.size() > 0 ? picList.get(0).getDatum() : 0);
                long maxTime = ( picList.size() > 0 ? picList.get( picList.size() - 1).getDatum() : 0);
                urls += "/findEntryWithComment.php?base="+cam.getBase()+"&from="+from
                    +"&lastbild="+bildName 
                    +"&offset="+ldirection
                    +"&nrfiles="+nrFiles
                    +"&mintime="+minTime 
                    +"&maxtime="+maxTime;
                action = ( PACK_PREFIX + "find_comment");
                break;

            case SAVE_CMT:
                break;

        } // switch
        
        intent.setData( Uri.parse( urls+"&user="+user) );
        intent.setAction( action);
        hbp.startService(intent);
        
        return erg;
         
    } // workAuftrag
    
    
    /**
     * DIRECTION and DELAY are read back from the response, defaulting to forward and no delay.
     * Error actions, and other responses whose origErg does not start with json:, end in an error
     * dialog with that text.
     */
    @Override
    public void onReceive( Context _context, Intent ergIntent)
    {
        String action = null;
        String mess = null;
        int ldirection = ergIntent.getIntExtra("de.elradex.hofbild.DIRECTION", 1);
        long delayHad = ergIntent.getLongExtra("de.elradex.hofbild.DELAY", 0);

        String erg = ergIntent.getStringExtra("de.elradex.hofbild.origErg");
        action = ergIntent.getAction();
        if ( action.equals("de.elradex.hofbild.resp_erra"))
        {
            mess = erg;
        } 
        else if ( erg.startsWith("json:"))
        {
            if ( action.equals("de.elradex.hofbild.resp_names"))
            { 
                ArrayList <String> array
                    = ergIntent.getStringArrayListExtra("de.elradex.hofbild.NAMESLIST");
                if ( array.size() != 0)
                {
                    addPicItems( array, ldirection);
                    array.clear();
                    // delayHad above 0 marks names that came from the delayed request after the
                    // list end.
                    if ( delayHad > 0)
                    {
                        setStatText(0, startTime, respTime, delayHad);
                    }
                }
                // Runs after the names were added so the retried search sees them; the flag is
                // cleared first because showFirstPic may set it again.
                if ( firstPicDelayed)
                {
                    firstPicDelayed = false;
                    showFirstPic(delayedRunFrom);
                }
                if ( delayTime > 0) // zeitverzoegert weiter nach neuem Bild suchen
                {
                    // Passing delayTime on sends the next names request with NOPIC_DELAY again
                    // while no next picture exists; once one does, loadNextPicture resets it.
                    loadNextPicture(delayTime);
                }
            } 
            else if ( action.equals("de.elradex.hofbild.resp_picture"))
            {
                String jpegData = ergIntent.getStringExtra("de.elradex.hofbild.PICDATA");
                String bmText = ergIntent.getStringExtra("de.elradex.hofbild.PICTEXT");
                
                // The Base64 picture is decoded and stored in the item at actIndex, the one
                // loadPicture last requested.
                byte[] jpegBytes = Base64.decode( jpegData, Base64.DEFAULT);
                Bitmap lBitmap = BitmapFactory.decodeStream( new ByteArrayInputStream( jpegBytes));
                 
                HofbildPicItem lPicItem = picList.get(actIndex);
                lPicItem.setBitmap( lBitmap, bmText);
                hbiv.setImageBitmap( lBitmap);

                // Appends " A" when the date lies within 2 seconds of the previous picture in the
                // arrival direction, e.g. 1000 and 999. Without a valid previous index, including
                // direction 0, lastDatum stays 0.
                boolean alarm = false;
                int lastIndex = actIndex - ldirection;
                long lastDatum = 0;
                if (lastIndex >= 0 && lastIndex < picList.size() && lastIndex != actIndex)
                {
                    lastDatum = picList.get(lastIndex).getDatum();
                }
                if ( Math.abs(lPicItem.getDatum() - lastDatum) < 3) // Liste ist sortiert, nicht doppelt
                {
                    alarm = true;
                }
                hbdatetv.setText( getDatumStr( lPicItem, alarm));
                hbcmtv.setText( bmText); 

                // Ends the round trip measured in loadPicture and feeds the rate since startTime.
                respTime = new java.util.Date().getTime();
                anzPic++;
                setStatText(anzPic, startTime, respTime, 0);

                // Requesting the next picture before cleanBitmaps advances actIndex first, so the
                // picture just shown is the kept neighbour and its bitmap stays.
                if ( picRunning)
                {
                    loadNextPicture(0);
                }
                cleanBitmaps();
            } 
            else if ( action.equals("de.elradex.hofbild.resp_comment"))
            {
                // A positive FROM means an entry was found; returned names then replace the whole
                // list.
                direction = ldirection;
                setPlPa();
                long ergFrom = ergIntent.getLongExtra("de.elradex.hofbild.FROM", 0);
                String ergFile = ergIntent.getStringExtra("de.elradex.hofbild.ERGFILE");
                
                ArrayList <String> nameArr = ergIntent.getStringArrayListExtra("de.elradex.hofbild.NAMESLIST");
                if ( ergFrom > 0 )
                {
                    if ( nameArr.size() > 0)
                    {
                        picList.clear(); 
                        addPicItems( nameArr, direction);
                    }

                    int index;
                    // If the entry is missing, index ends at the list size and actIndex stays.
                    for ( index = 0; index < picList.size() && 
                            ! picList.get(index).getEntry().equals(ergFile); index++); 
                    // Setting actIndex one step before the entry lets loadNextPicture land on it,
                    // e.g. found at 10 going backward gives 11, then 10.
                    if ( index >= 0 && index < picList.size())
                        actIndex = index - direction;

                    nameArr.clear();
                    loadNextPicture(0);
                }
                else
                {
                    // No commented entry found; the message replaces the comment text.
                    hbcmtv.setText( context.getString(R.string.nocount)); 
                }
            }
        }
        else
        {
            mess = erg;
        }
        if ( mess != null)  hbp.showErrorDialog("OnReceive: "+mess);
        
    } // onReceive
    
    
    /**
     * With no count it reports the list end and pauses, or with a delay reports more names.
     * Otherwise the rate is pictures since start per second, e.g. 30 over 12000 ms gives 2.5,
     * shown beside picSpeed / 1000 while playing, or as the former rate after single steps once
     * more than one picture was shown.
     */
    private void setStatText(long anzPics, long start, long end, long delayHad)
    {
        String statText = "Einzelbild";
        if ( anzPics == 0)
        {
            if ( delayHad == 0) 
            {
                statText = "keine weiteren Bilder";
                pause();
            }
            else
            {
                statText = "weitere Bilder erhalten";
            }
        }
        else
        {
            long timeDelta = end - start;
            double rbps = ( anzPics * 1000.0   / timeDelta); // bilder pro Sekunde
            if ( picRunning)
            {
                double nbps = picSpeed / 1000.0 ;
                statText = nrf.format(rbps) + "(" + nrf.format(nbps) + ") Bilder/sek";
            }
            else
            {
                if  ( anzPics > 1)
                    statText = statText + " (zuvor " + nrf.format(rbps) + " bps)"; 
            }
        }
        hbstatv.setText( statText); 
    
    } // setStatText
    
    
    public String getDatumStr( HofbildPicItem item, boolean alarm)
    {
        String erg = null;
        long datum = item.getDatum();

        // Dates are seconds since the epoch, hence times 1000; a negative date gives null.
        if (datum >= 0) 
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis( datum * 1000); 
            erg =  sdfn.format(cal.getTime());
            if ( alarm)  erg += " A";
        }
        return erg;
        
    } // getDatumStr

    
    /**
     * Searches in ldirection from the neighbour of the current picture in the old direction, or
     * the current one at the list edge; without names the start time and an empty name are sent.
     * direction is switched only after the request.
     */
    private void goToCmt( int ldirection)
    {
        String bildName = "";
        long l_from = startFrom;
        
        int newIndex = actIndex + direction;
        if ( newIndex < 0 || newIndex >= picList.size())
        {
            newIndex = actIndex;
        }
        if ( picList.size() > 0)
        {   
            bildName = picList.get(newIndex).getBasename();
            l_from = picList.get(newIndex).getDatum();
        }

        workAuftrag( cam, FIND_CMT, l_from, bildName, null,
                ldirection, picSpeed * PICGET_COUNT / 1000 , 0);   // laden
        direction = ldirection;
        setPlPa();
        
    } // goToCmt

    
    /**
     * Pause icon while running, else the play icon for the direction, forward for 0.
     */
    private void setPlPa()
    {
        if ( picRunning)
        {
            plpaButton.setImageResource( R.drawable.pause); 
        }
        else
        {
            if ( direction < 0)
                plpaButton.setImageResource( R.drawable.playb);
            else
                plpaButton.setImageResource( R.drawable.playf);
        }
    }
    
    
    /**
     * Pausing first stops the picture response from chaining further steps.
     */
    private void stepBack()
    {
        pause();
        direction = -1;
        setPlPa();
        loadNextPicture(0);
    } 
    private void stepFor()
    {
        pause();
        direction = 1;
        setPlPa();
        loadNextPicture(0);
    } 
    private void runBack()
    {
        start(-1);
    } 
    private void runFor()
    {
        start(1);
    } 
    private void playPause()
    {
        // The first play after loading goes forward.
        if ( direction == 0) direction = 1;
        if ( picRunning)
        {
            pause();
        } 
        else 
        {
            start( direction);
        }
    } 
    
    /**
     * Needs the play button and image view from setController and setTarget.
     */
    public void pause()
    {
        picRunning = false;
        setPlPa();
        hbiv.setKeepScreenOn(false);
    }
    
    /**
     * Resets startTime and the count so the shown rate covers only this run; the screen stays on
     * while playing.
     */
    public void start( int ldirection)
    {
        picRunning = true;
        direction = ldirection;
        startTime = new java.util.Date().getTime();
        anzPic = 0;
        setPlPa();
        loadNextPicture(0);
        hbiv.setKeepScreenOn(true);
    }

} // HofbildPicList
