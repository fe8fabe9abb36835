package app.offer.model;

import app.header.WebTrafficHeader;
import app.image.Footer;

/**
 * WebTrafficAd wraps an ad and adds its web traffic settings
 *
 * @property [ad] [Ad] wrapped ad object
 * @property [closeable] [Boolean] closability value
 * @property [lockable] [Boolean] lockability value
 * @property [webTrafficHeader] [WebTrafficHeader] web traffic header
 * @property [footer] [Footer] ui footer info
 */
public final class WebTrafficAd implements Ad {
    public final boolean closeable;
    public final Ad ad;
    public final Footer footer;
    public final boolean lockable;
    public final app.header.WebTrafficHeader webTrafficHeader;

    /**
     * Every Ad member forwards to the wrapped ad. Only closeable, lockable, the header and the
     * footer belong to this wrapper.
     */
    @Override
    public String getDescription() {
        return ad.getDescription();
    }
    @Override
    public AdContent getContent() {
        return ad.getContent();
    }

    @Override
    public boolean isEnabled() {
        return ad.isEnabled();
    }
    @Override
    public String getId() {
        return ad.getId();
    }

    @Override
    public int getPriority() {
        return ad.getPriority();
    }

    @Override
    public AdStatus getStatus() {
        return ad.getStatus();
    }

    @Override
    public String getCategory() {
        return ad.getCategory();
    }

    @Override
    public String getTitle() {
        return ad.getTitle();
    }

    @Override
    public String getType() {
        return ad.getType();
    }
    @Override
    public int getDuration() {
        return ad.getDuration();
    }


    /**
     * A null ad is accepted here, but every forwarding getter would then throw
     * NullPointerException.
     */
    public WebTrafficAd(Ad ad, boolean closeable, boolean lockable, app.header.WebTrafficHeader webTrafficHeader, Footer footer) {
        this.ad = ad;
        this.closeable = closeable;
        this.lockable = lockable;
        this.webTrafficHeader = webTrafficHeader;
        this.footer = footer;
    }

}
