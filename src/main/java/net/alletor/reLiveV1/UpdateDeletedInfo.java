package net.alletor.reLiveV1;

/**
 * Names a deleted stream or track by DeletedInfoType code and id.
 */
class UpdateDeletedInfo {
    final static byte DELETEDINFOTYPE_STREAM=1;
    final static byte DELETEDINFOTYPE_TRACK=2;

    byte DeletedInfoType;
    int DeletedId;
}
