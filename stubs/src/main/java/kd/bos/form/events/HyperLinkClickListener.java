// Stand-in for the platform's HyperLinkClickListener (stubs/, not the real platform).
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
