/*
 * Shows dialog 2 for an item using only its title and description. It replaces dialog 3 and the
 * loading dialog.
 */
package com.mivorio.dev588280.app927269;

final class ShowTrackInfoTask implements Runnable {
    final Audio492647 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio492647 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.updateTrackInfoView();
        owner.trackInfoTitle = item.title;
        // The other fields are cleared so that nothing left over from a previously shown track
        // appears.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
