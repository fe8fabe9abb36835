/*
 * Maps columns of the track-details table to their names and to fixed indices given explicitly per
 * constant rather than derived from declaration order; only some columns appear.
 */
package com.priribex.musicplayer3d.db;

public enum TrackColumn
{
  FILE_PATH             (0 , "_data"                  ),
  IS_FAVOURITE          (6 , "IsFavourite"            ),
  PLAY_COUNT            (7 , "PlayCount"              ),
  PLAYED_ON             (8 , "PlayedOn"               ),
  SEEKER_SAMPLE_VALUES  (9 , "SeekerSampleValues"     ),
  SEEKER_SAMPLE_VALUES_LAND
                        (10, "SeekerSampleValues_land"),
  DSP_SETTINGS_VALUE    (11, "DspSettingsValue"       );

  private int index;
  private String columnName;

  TrackColumn(int index, String columnName) {
    this.index   = index;
    this.columnName = columnName;
  }

  public int getIndex() {
    return index;
  }

  public String getColumnName() {
    return columnName;
  }
}
