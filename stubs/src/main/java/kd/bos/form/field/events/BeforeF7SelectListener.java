// Stand-in for the platform's BeforeF7SelectListener: called before a base data lookup opens (stubs/, not the real platform).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
