// Stand-in for the missing ralleza library: describes a document provider (no member is used).
package ralleza.defs;

public class ProviderInfo {
}
