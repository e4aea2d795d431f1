/*
 * Holds a fixed catalogue of bundled rhythm loops and starts or stops one at a time. Bundled
 * entries are located inside the app package by offset and length, then handed to the native layer
 * through MainActivity, along with the tempo ratio and the entry's start and end times. Entries
 * with a negative resource id are played as files by an Android MediaPlayer that loops. A separate
 * name list, filled through addName, backs search. Search keeps a map from each filtered position
 * back to its index in that list. play, stop and setTempo all call ControlPanel.instance, so the
 * control panel must exist before any of them runs.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

// class for handling rhythm list operations

class RhythmPlayer{

    /**
     * Assigned by the constructor, so it always refers to the most recently constructed player.
     */
    public static RhythmPlayer instance;

    /**
     * Rebuilt on each search call; the same list object is returned every time, so a caller
     * holding it sees its contents replaced.
     */
    ArrayList<String> filteredNames; // filtered rhythm names array
    /**
     * Entry k is the index in names of filteredNames entry k after a search. After getNames it is
     * the identity mapping 0..n-1.
     */
    ArrayList<Integer> filteredIndices; // indicates index in original rhythm names array
    /**
     * Filled only through addName, in call order; it is not populated from rhythms in this class.
     */
    ArrayList<String> names; // all rhythm names

    /**
     * Fixed capacity of 200 slots, one per rhythms position, filled once at the end of the
     * constructor. The rhythms list must stay at or below 200 entries for that copy loop to fit.
     */
    boolean flags[]; // per-rhythm flags
    /**
     * Tempo as a percentage; setTempo keeps it and tempoRatio in step.
     */
    int tempo=100; // default tempo 100%
    /**
     * Multiplier sent to the native layer, tempo/100: 100 gives 1.0, 125 gives 1.25. play reads it
     * when a bundled style starts.
     */
    float tempoRatio=1.0f;

    ArrayList<RhythmEntry>rhythms; //contains rhythm resource ids, tempo loop related info.
    /**
     * Reused on every bundled play: slot 0 receives the resource's start offset in the package and
     * slot 1 its length, then both go to openStartPlayingStyle.
     */
    long rawRange[]; // contains offset and length of style raw resource

    /**
     * Compared with the requested index in play, so selecting the playing style a second time
     * turns it off instead of restarting it.
     */
    private int currentIndex=-1; // index of the playing style, -1 if none
    MediaPlayer player; //used to play external style files

    /**
     * Set true only after openStartPlayingStyle returns, and cleared by stop.
     */
    private boolean styleStarted=false; // indicates native layer is fed by style data

    /**
     * Selection state is reset before the calls inside try, so it is cleared even if they throw.
     * If either call throws, the method returns at once and the external MediaPlayer check below
     * is skipped. The index argument is not read.
     */
    void stop(int index){ //stop all style playing

        styleStarted=false;
        currentIndex=-1;
        try {
            MainActivity.stopStyle(true);
            ControlPanel.instance.highlightStyle(-1);
        }catch (Exception e){ return;}

        if (player!=null && player.isPlaying()){
            player.stop();
        }

    }

    void setTempo(int tempo){
        // The order matters: the percentage is stored and shown on the knob first, then converted.
        // Dividing by 100.0f keeps the fraction, so 80 becomes 0.8 rather than the 0 that integer
        // division would give.
        this.tempo = tempo;
        ControlPanel.instance.setTempoKnob(tempo);
        tempoRatio=tempo/100.0f;
        MainActivity.setTempo(tempoRatio);

    }

    /**
     * Builds the whole catalogue in a fixed order and caches each entry's enabled flag. It also
     * publishes itself as instance before anything else, so other code can reach it through the
     * static field.
     */
    public RhythmPlayer(Context context) { //rhythm player default constructor
        instance=this;

        //initialize arrays
        rhythms=new ArrayList<>();
        names=new ArrayList<>();
        filteredNames=new ArrayList<>();
        filteredIndices=new ArrayList<>();
        // A MediaPlayer exists from the start, so the null checks in play and stop pass even
        // before any external style is used.
        player=new MediaPlayer();
        rawRange=new long[2];
        flags=new boolean[200];

        // The static counter on RhythmEntry restarts at 1 on every construction, before any entry
        // below is created.
        RhythmEntry.nextId=1;

        // this is the rhythm list, add rhythms for inclusion here
        rhythms.add(new RhythmEntry(R.raw.bbc_loop1,"BBC Theme"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat00,"Drum Beat 00"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat01,"Drum Beat 01"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat02,"Drum Beat 02"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat03,"Drum Beat 03"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat04,"Drum Beat 04"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat05,"Drum Beat 05"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat06,"Drum Beat 06"));
        rhythms.add(new RhythmEntry(R.raw.ritim_basic_beat07,"Drum Beat 07"));
        rhythms.add(new RhythmEntry(R.raw.ritim_hiphop1,"Hip Hop 01"));
        rhythms.add(new RhythmEntry(R.raw.ritim_hiphop2,"Hip Hop 02"));
        rhythms.add(new RhythmEntry(R.raw.ritim_hiphop3,"Hip Hop 03"));
        rhythms.add(new RhythmEntry(R.raw.ritim_hiphop4,"Hip Hop 04"));
        // Several pairs are written as a base and a multiple of it. For example 2927 and 2927*2
        // give 2927 and 5854; the product is computed at compile time.
        rhythms.add(new RhythmEntry(R.raw.alatrka_01,"Alaturka 01",2927,(2927*2),false));
        rhythms.add(new RhythmEntry(R.raw.alatrka_02,"Alaturka 02",2927,(2927*2),false));
        rhythms.add(new RhythmEntry(R.raw.alatrka_03,"Alaturka 03",2927,(2927*3),false));
        rhythms.add(new RhythmEntry(R.raw.alatrka_04,"Alaturka 04",2927,(2927*2),false));
        rhythms.add(new RhythmEntry(R.raw.alr3_01,"Alaturka 05",2965,5920,false));
        rhythms.add(new RhythmEntry(R.raw.alr3_02,"Alaturka 06",2965,(2965*2),false));
        rhythms.add(new RhythmEntry(R.raw.alr3_03,"Alaturka 07",2965,(2965*2),false));
        rhythms.add(new RhythmEntry(R.raw.alr3_04,"Alaturka 08",2965,(2965*2),false));
        rhythms.add(new RhythmEntry(R.raw.altr2_01,"Alaturka 09",3526,(3526*2),false));
        rhythms.add(new RhythmEntry(R.raw.altr2_02,"Alaturka 10",1761,(1761*3),false));
        rhythms.add(new RhythmEntry(R.raw.altr2_03,"Alaturka 11",1764,(1764*3),false));

        rhythms.add(new RhythmEntry(R.raw.tsm01,"TSM01",1945,5840,false));
        rhythms.add(new RhythmEntry(R.raw.tsm02,"TSM02",1940,5830,false));
        rhythms.add(new RhythmEntry(R.raw.tsm03,"TSM03",1940,(1940*3),false));
        rhythms.add(new RhythmEntry(R.raw.tsm04,"TSM04",974,(974*6),false));
        rhythms.add(new RhythmEntry(R.raw.tsm05,"TSM05",1932,5864,false));
        rhythms.add(new RhythmEntry(R.raw.tsm06,"TSM06",1935,5870,false));
        rhythms.add(new RhythmEntry(R.raw.tsm07,"TSM07",3932,(3932*3),false));
        rhythms.add(new RhythmEntry(R.raw.tsm08,"TSM08",1967,(1967*2),false));

        rhythms.add(new RhythmEntry(R.raw.ciftetelli_var1,"Ciftetelli 01"));
        rhythms.add(new RhythmEntry(R.raw.ciftetelli01,"Ciftetelli 02",2830,8460,false));
        rhythms.add(new RhythmEntry(R.raw.ciftetelli02,"Ciftetelli 03",2830,8460,false));
        rhythms.add(new RhythmEntry(R.raw.ciftetelli03,"Ciftetelli 04"));
        rhythms.add(new RhythmEntry(R.raw.halk01,"THM 01",2368,(2368*3),false));
        rhythms.add(new RhythmEntry(R.raw.halk02,"THM 02",866,3232,false));
        rhythms.add(new RhythmEntry(R.raw.arap01,"Arab01",1829,(1829*3),false));
        rhythms.add(new RhythmEntry(R.raw.arap02,"Arab02",1830,5487,false));
        rhythms.add(new RhythmEntry(R.raw.arap03,"Arab03",831,2662,false));
        rhythms.add(new RhythmEntry(R.raw.arap04,"Arab04",850,2670,false));
        rhythms.add(new RhythmEntry(R.raw.arap05,"Arab05",831,2662,false));
        rhythms.add(new RhythmEntry(R.raw.arap06,"Arab06",845,2685,false));

        rhythms.add(new RhythmEntry(R.raw.arap07,"Arab07",1099,3298,false));
        rhythms.add(new RhythmEntry(R.raw.arap08,"Arab08",2205,(2205*2),false));
        rhythms.add(new RhythmEntry(R.raw.arap09,"Arab09",1202,3404,false));

        rhythms.add(new RhythmEntry(R.raw.vahde_01,"Vahde 01",2393,4810,false));
        rhythms.add(new RhythmEntry(R.raw.vahde_02,"Vahde 02",3074,(3074*4),false));
        rhythms.add(new RhythmEntry(R.raw.vahde_03,"Vahde 03",3076,(3076*4),false));
        rhythms.add(new RhythmEntry(R.raw.vahde_04,"Vahde 04",3076,(3076*4),false));
        rhythms.add(new RhythmEntry(R.raw.vahde_05,"Vahde 05",3075,(3075*4),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_vahde6,"Vahde 06"));
        rhythms.add(new RhythmEntry(R.raw.halkvahde_01,"Halk Vahde 01",1927,1927*3,false));
        rhythms.add(new RhythmEntry(R.raw.halkvahde_02,"Halk Vahde 02",1927,1927*3,false));
        rhythms.add(new RhythmEntry(R.raw.halkvahde_03,"Halk Vahde 03",1927,1927*3,false));
        rhythms.add(new RhythmEntry(R.raw.halkvahde_04,"Halk Vahde 04",1927,1927*3,false));

        rhythms.add(new RhythmEntry(R.raw.ritim_58,"5/8 01"));
        rhythms.add(new RhythmEntry(R.raw.ritim_582,"5/8 02"));
        rhythms.add(new RhythmEntry(R.raw.t58_02,"5/8 03",2390,5800,false));
        rhythms.add(new RhythmEntry(R.raw.t58_03,"5/8 04",2400,5800,false));
        rhythms.add(new RhythmEntry(R.raw.t58_04,"5/8 05",2400,5800,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58_01, "5/8 Yeni 01",1700, 4000,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58_02, "5/8 Yeni 02",1500, 3780,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58_03, "5/8 Yeni 03",2300, (2300*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58_04, "5/8 Yeni 04",2300, (2300*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58um_01, "5/8 Yeni 05",2937, (2937*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58um_02, "5/8 Yeni 06",2937, (2937*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58um_03, "5/8 Yeni 07",2937, (2937*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_58um_04, "5/8 Yeni 08",2937, (2937*2),false));

        // Passes zero for both numbers, unlike the two-argument entries, which supply none.
        rhythms.add(new RhythmEntry(R.raw.ritim_rumeli_78,"7/8 01",0,0,false));
        rhythms.add(new RhythmEntry(R.raw.t78_01,"7/8 02",1614,(1614*3),false));
        rhythms.add(new RhythmEntry(R.raw.t78_02,"7/8 03",1614,(1614*3),false));
        rhythms.add(new RhythmEntry(R.raw.t78_03,"7/8 04",1615,(1615*3),false));
        rhythms.add(new RhythmEntry(R.raw.t78_04,"7/8 05",1615,(1615*3),false));
        rhythms.add(new RhythmEntry(R.raw.t78_05,"7/8 06"));
        rhythms.add(new RhythmEntry(R.raw.t78_06,"7/8 07"));
        rhythms.add(new RhythmEntry(R.raw.ritim_78yeni_01, "7/8 Krdnz 01",821, (821*6),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_78yeni_02, "7/8 Krdnz 02",820, (820*6),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_78yeni_03, "7/8 Krdnz 03",829, 2460,false));

        rhythms.add(new RhythmEntry(R.raw.ritim_tsm24,"2/4"));
        rhythms.add(new RhythmEntry(R.raw.ritim_24_01,"2/4 01", 1221, 1221*3,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_24_02,"2/4 02", 1221, 1221*7,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_24_03,"2/4 03", 1221, 1221*6,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_24_04,"2/4 04", 1221, 1221*7,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34_01,"3/4 01", 2428, 9700,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34_02,"3/4 02", 2428, 4850,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34_03,"3/4 03", 2428, 4850,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34_04,"3/4 04", 2428, 4850,false));

        rhythms.add(new RhythmEntry(R.raw.ritim_34v_01,"3/4 v01", 2287, 2287*2,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34v_02,"3/4 v02", 2287, 2287*2,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34v_03,"3/4 v03", 2287, 2287*2,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34v_04,"3/4 v04", 2287, 2287*2,false));

        rhythms.add(new RhythmEntry(R.raw.ritim_34y_01,"3/4 y01", 2398, 4800,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34y_02,"3/4 y02", 2400, 4798,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34y_03,"3/4 y03", 2398, 4800,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_34y_04,"3/4 y04", 2398, 4800,false));

        rhythms.add(new RhythmEntry(R.raw.ritim_tsm68,"6/8"));
        rhythms.add(new RhythmEntry(R.raw.ritim_68halk_01, "6/8 Halk 01",3414, (3414*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68halk_02, "6/8 Halk 02",3414, (3414*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68slv_01, "6/8 Slow 01",2336, (2336*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68slv_02, "6/8 Slow 02",2336, (2336*2),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68slv_03, "6/8 Slow 03",2336, (2336*3),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68stick3, "6/8 Slow 04"));
        rhythms.add(new RhythmEntry(R.raw.ritim_68haly_01, "6/8 Halay 01",1016, (1016*7),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68haly_02, "6/8 Halay 02",1016, (1016*7),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68haly_03, "6/8 Halay 03",1016, (1016*3),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68haly_04, "6/8 Halay 04",1016, (1016*3),false));

        rhythms.add(new RhythmEntry(R.raw.roman01, "9/8 01",1862, (1862*3),false));
        rhythms.add(new RhythmEntry(R.raw.roman02, "9/8 02",1862, (1862*3),false));
        rhythms.add(new RhythmEntry(R.raw.roman03, "9/8 03",1862, (1862*3),false));
        rhythms.add(new RhythmEntry(R.raw.roman04, "9/8 04",1862, (1862*3),false));
        rhythms.add(new RhythmEntry(R.raw.roman05, "9/8 05",3102, 5102,false));
        // Mixed expressions are evaluated before the call: (900*3)+200 is 2900.
        rhythms.add(new RhythmEntry(R.raw.roman06, "9/8 06",900, (900*3)+200,false));
        rhythms.add(new RhythmEntry(R.raw.roman07, "9/8 07",0, 2000,false));
        rhythms.add(new RhythmEntry(R.raw.roman08, "9/8 08",1350, (1110*3),false));
        rhythms.add(new RhythmEntry(R.raw.roman09, "9/8 09",1350, (1150*3)+10,false));

        rhythms.add(new RhythmEntry(R.raw.ritim_12_8a1, "12/8 01"));
        rhythms.add(new RhythmEntry(R.raw.ritim_12_8a2, "12/8 02"));
        rhythms.add(new RhythmEntry(R.raw.ritim_12_8b1, "12/8 03"));
        rhythms.add(new RhythmEntry(R.raw.ritim_12_8b2, "12/8 04"));
        rhythms.add(new RhythmEntry(R.raw.aksak10_8, "10/8 Aksak", 90, 6530,false));

        rhythms.add(new RhythmEntry(R.raw.oyun01, "Oyun H. 01", 1278, (1278*3),false));
        rhythms.add(new RhythmEntry(R.raw.oyun02, "Oyun H. 02", 1278, (1278*3),false));
        rhythms.add(new RhythmEntry(R.raw.oyun03, "Oyun H. 03", 1278, (1278*3),false));
        rhythms.add(new RhythmEntry(R.raw.oyun04, "Oyun H. 04", 1278, (1278*3),false));
        rhythms.add(new RhythmEntry(R.raw.oyun05, "Oyun H. 05", 1278, (1278*3),false));
        rhythms.add(new RhythmEntry(R.raw.oyun06, "Oyun H. 06", 1566, (1566*3),false));
        rhythms.add(new RhythmEntry(R.raw.oyun07, "Oyun H. 07", 1449, 3898,false));
        // Here the second value is 1000*3+500, which is 3500.
        rhythms.add(new RhythmEntry(R.raw.oyun08, "Oyun H. 08", 1000, (1000*3+500),false));
        rhythms.add(new RhythmEntry(R.raw.oyun09, "Oyun H. 09", 1278, (1278*3),false));

        rhythms.add(new RhythmEntry(R.raw.halay01, "Halay 01", 998, (998*3),false));
        rhythms.add(new RhythmEntry(R.raw.halay02, "Halay 02", 998, (998*3),false));
        rhythms.add(new RhythmEntry(R.raw.halay03, "Halay 03", 998, (998*3),false));

        rhythms.add(new RhythmEntry(R.raw.trpop01, "Pop01", 1924, (1924*3),false));
        rhythms.add(new RhythmEntry(R.raw.trpop02, "Pop02", 930, 2860,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_poptr, "Pop03"));

        rhythms.add(new RhythmEntry(R.raw.slow_01, "Slow 01", 1624, 4860,false));
        rhythms.add(new RhythmEntry(R.raw.slow_02, "Slow 02", 1620, (1620*6),false));
        rhythms.add(new RhythmEntry(R.raw.slow_03, "Slow 03", 1620, (1620*4),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_slowdrum70, "Slow Pop"));

        rhythms.add(new RhythmEntry(R.raw.ritim_drum, "Drum"));
        rhythms.add(new RhythmEntry(R.raw.ritim_mehter, "Mehter"));
        rhythms.add(new RhythmEntry(R.raw.ritim_cokertme_44, "THM 4/4"));
        rhythms.add(new RhythmEntry(R.raw.ritim_bendir, "Bendir"));

        rhythms.add(new RhythmEntry(R.raw.ritim_516karadeniz_01, "5/16 Krdnz 01", 2000, 4300,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_516karadeniz_02, "5/16 Krdnz 02", 2000, 4300,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_516karadeniz_03, "5/16 Krdnz 03", 2000, 4300,false));
        rhythms.add(new RhythmEntry(R.raw.ritim_516karadeniz_04, "5/16 Krdnz 04", 2000, 4300,false));

        rhythms.add(new RhythmEntry(R.raw.azeri_01, "Azeri 01", 1057, (1057*7),false));
        rhythms.add(new RhythmEntry(R.raw.azeri_02, "Azeri 02", 1057, (1057*7),false));
        rhythms.add(new RhythmEntry(R.raw.azeri_03, "Azeri 03", 1057, (1057*7),false));
        rhythms.add(new RhythmEntry(R.raw.azeri_04, "Azeri 04", 1057, (1057*7),false));
        rhythms.add(new RhythmEntry(R.raw.azeri2_01, "Azeri2 01", 945, (945*4),false));
        rhythms.add(new RhythmEntry(R.raw.azeri2_02, "Azeri2 02", 945, (945*7),false));
        rhythms.add(new RhythmEntry(R.raw.azeri2_03, "Azeri2 03", 945, (945*7),false));
        rhythms.add(new RhythmEntry(R.raw.azeri2_04, "Azeri2 04", 945, (945*3),false));

        rhythms.add(new RhythmEntry(R.raw.ritim_68aze_01, "6/8 Azeri 01", 937, (937*7),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68aze_02, "6/8 Azeri 02", 937, (937*7),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68, "6/8 Azeri 03", 1875, (1875*3),false));
        rhythms.add(new RhythmEntry(R.raw.ritim_68az, "6/8 Azeri 04", 936, (936*5),false));
        rhythms.add(new RhythmEntry(R.raw.azeriyeni_68, "6/8 Azeri 05"));
        rhythms.add(new RhythmEntry(R.raw.azeri_6_8, "6/8 Azeri 06"));
        rhythms.add(new RhythmEntry(R.raw.azeri_12_8, "12/8 Azeri"));

        rhythms.add(new RhythmEntry(R.raw.azeriyeni_01, "Azeri Yeni 01"));
        rhythms.add(new RhythmEntry(R.raw.azeriyeni_02, "Azeri Yeni 02"));
        rhythms.add(new RhythmEntry(R.raw.azeriyeni_03, "Azeri Yeni 03"));
        rhythms.add(new RhythmEntry(R.raw.azeriyeni_04, "Azeri Yeni 04"));

        rhythms.add(new RhythmEntry(R.raw.sehsamil_01, "Seyh Samil 01", 1518, (1518*3),false));
        rhythms.add(new RhythmEntry(R.raw.sehsamil_02, "Seyh Samil 02", 1518, (1518*3),false));
        rhythms.add(new RhythmEntry(R.raw.sehsamil_03, "Seyh Samil 03", 1518, (1518*3),false));
        rhythms.add(new RhythmEntry(R.raw.sehsamil_04, "Seyh Samil 04", 1518, (1518*3),false));

        //cache each rhythm's flag
        for (int i = 0; i < rhythms.size(); i++) {
            RhythmEntry entry=rhythms.get(i);
            flags[i]=entry.isEnabled();

        }

    }
    /**
     * Each name gets the next index in names. That index is what getOriginalIndex and getNames
     * report.
     */
    public void addName(String name){ //add a rhythm name
        names.add(name);
    }

    /**
     * Matches case-insensitively by substring, rebuilding both filtered lists from scratch. An
     * empty query matches every name, because contains("") is always true. Example: "beat" keeps
     * "Drum Beat 00", with its names index recorded alongside. Lowercasing uses the default
     * locale.
     */
    public ArrayList<String> search(String query){

        // Both lists are cleared together so their positions stay paired.
        filteredNames.clear();
        filteredIndices.clear();

        query=query.toLowerCase();
        for (int i = 0; i < names.size(); i++) {
            String name=names.get(i);
            if (name.toLowerCase().contains(query)){
                filteredIndices.add(i);
                filteredNames.add(name);
            }
        }
        return filteredNames;
    }

    /**
     * Translates a position in the last filtered or full list into a names index. A position past
     * the end of filteredIndices throws IndexOutOfBoundsException.
     */
    public int getOriginalIndex(int position){
        return filteredIndices.get(position);
    }

    /**
     * Returns the array itself, not a copy, so writes by the caller change this player's flags.
     */
    public boolean[] getFlags(){ return flags;}

    /**
     * Resets the position map to identity so getOriginalIndex(p) returns p while the full list is
     * shown. It returns the live names list, not filteredNames.
     */
    public ArrayList<String> getNames(){
        filteredIndices.clear();

        for (int i = 0; i < names.size(); i++) {
            filteredIndices.add(i);
        }
        return names;
    }

    /**
     * Returns true only when playback actually started. It returns false when the call toggled the
     * current style off or when loading failed. In those cases currentIndex ends at -1 and the
     * highlight is cleared.
     */
    public boolean play(int index){

        // An external style still playing stops whatever is selected next.
        if (player!=null && player.isPlaying()){
            player.stop();
        }

        // Second press on the same index: clears the selection and stops the native style, using
        // false where stop uses true.
        if (currentIndex==index){
            currentIndex=-1;
            ControlPanel.instance.highlightStyle(-1);
            MainActivity.stopStyle(false);
            return false;
        }else {
            // currentIndex is set before loading; a load that fails below clears it again.
            currentIndex=index;
        }

        // The index is a position in rhythms. An out-of-range value throws here rather than
        // reaching the null check.
        RhythmEntry entry=rhythms.get(index);
        if (entry==null) return false;

        // get resource id
        int id=entry.getResourceId();

        // A negative resource id marks an entry that plays from a file path instead of a bundled
        // resource.
        if (id<0){ //this is external style.

            String path=entry.getPath();

            try {
                // A new MediaPlayer replaces the field on every external play; the previous one is
                // released first.
                player.release();
                player=new MediaPlayer();
                // prepare runs synchronously, so start follows only once the file is ready.
                // Looping is enabled before start so playback repeats from the first pass.
                player.setDataSource(path);
                player.prepare();
                player.setLooping(true);
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                currentIndex=-1;
                ControlPanel.instance.highlightStyle(-1);
                return false;
            }
            // The native style flag is not set on this path, since the file plays through the
            // MediaPlayer.
            return true;
        }

        try {
            // Only the offset and length are kept from the descriptor. It is closed immediately
            // after, and the native side receives just those numbers.
            AssetFileDescriptor afd = MainActivity.instance.getResources().openRawResourceFd(id);

            if (afd!=null){
                rawRange[0]=afd.getStartOffset();
                rawRange[1]=afd.getLength();
                afd.close();

                // The tempoRatio current at this moment, the entry's start and end times, and the
                // panel's transition setting are all fixed at start. A later setTempo reaches the
                // native layer through MainActivity.setTempo instead.
                MainActivity.openStartPlayingStyle(rawRange,tempoRatio,
                        entry.getStartTime(),entry.getEndTime(),ControlPanel.instance.isTransitionOn());

                styleStarted=true;
                return true;
            }else {
                // Without a descriptor nothing starts, so the selection is undone exactly as for a
                // failure.
                currentIndex=-1;
                ControlPanel.instance.highlightStyle(-1);
                return false;
            }

        } catch (Exception e){
            currentIndex=-1;
            ControlPanel.instance.highlightStyle(-1);
            return false;
        }

    }
}
