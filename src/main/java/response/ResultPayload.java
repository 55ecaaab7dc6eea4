package response;

/** The payload a ResultPair carries. */
public final class ResultPayload extends safeparcel.SafeParcelBase {
}
