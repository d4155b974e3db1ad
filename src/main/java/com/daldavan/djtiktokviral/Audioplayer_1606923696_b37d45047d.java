package com.daldavan.djtiktokviral;

/**
 * The player screen as its helpers (LoadResultListener, TrackInfoCallback, ShowTrackInfoTask,
 * TrackInfoFailureTask) see it: the launcher, with the fields that only they set.
 */
public class Audioplayer_1606923696_b37d45047d extends Audioplayer_1606833745_3a9d9e7b0a {

	String errorMessage = "";
	String infoDescription = "";
	boolean trackInfoShown;
}
