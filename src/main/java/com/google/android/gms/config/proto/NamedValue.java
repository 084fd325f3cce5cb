/*
 * Holds a protobuf-lite message with two optional strings, name (field 1) and value (field 2),
 * whose presence is tracked by bits in bitField. The runtime drives construction, merging, stream
 * parsing and parser creation through dynamicMethod. getSerializedSize and writeTo emit only
 * fields whose presence bit is set, then any unknown fields kept from parsing. The Builder's
 * getters read through to the message instance it wraps, and one immutable default instance made
 * in the static block seeds builders and the shared parser.
 */
package com.google.android.gms.config.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class NamedValue extends GeneratedMessageLite<NamedValue, NamedValue.Builder> implements Config$NamedValueOrBuilder {
    private static final NamedValue DEFAULT_INSTANCE;
    private static volatile Parser<NamedValue> PARSER;
    /**
     * Bit 1 marks name as present and bit 2 marks value; a field set to an empty string still
     * counts as present and is written, unlike an unset one.
     */
    private int bitField;
    private String name = "";
    private String value = "";

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NamedValue, Builder> implements Config$NamedValueOrBuilder {
        private Builder() {
            super(NamedValue.DEFAULT_INSTANCE);
        }

        @Override
        public final String getName() {
            return ((NamedValue) this.instance).getName();
        }

        @Override
        public final ByteString getNameBytes() {
            return ((NamedValue) this.instance).getNameBytes();
        }

        @Override
        public final String getValue() {
            return ((NamedValue) this.instance).getValue();
        }

        @Override
        public final ByteString getValueBytes() {
            return ((NamedValue) this.instance).getValueBytes();
        }

        @Override
        public final boolean hasName() {
            return ((NamedValue) this.instance).hasName();
        }

        @Override
        public final boolean hasValue() {
            return ((NamedValue) this.instance).hasValue();
        }
    }

    static {
        NamedValue namedValue = new NamedValue();
        DEFAULT_INSTANCE = namedValue;
        // The shared default is frozen so builders and the parser can start from it without
        // altering it.
        namedValue.makeImmutable();
    }

    private NamedValue() {
    }

    public static Parser<NamedValue> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new NamedValue();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                NamedValue other = (NamedValue) arg1;
                // The visitor is given both presence flags and both values, so it can tell an
                // unset field from one explicitly set to the default empty string.
                this.name = visitor.visitString(hasName(), this.name, other.hasName(), other.name);
                this.value = visitor.visitString(hasValue(), this.value, other.hasValue(), other.value);
                // Presence bits are combined only when merging, so a field set in other becomes
                // present here; other visitors leave bitField as it was.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField |= other.bitField;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        String s;
                        int tag = input.readTag();
                        // A tag of 0 means the input has ended.
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            s = input.readString();
                            this.bitField |= 1;
                            this.name = s;
                        } else if (tag == 18) {
                            s = input.readString();
                            this.bitField |= 2;
                            this.value = s;
                        } else if (!parseUnknownField(tag, input)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse failures surface as a RuntimeException that carries the partly
                        // filled message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    } catch (Throwable t) {
                        throw t;
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking on the volatile field ensures that only one parser is
                // ever created, even when threads race.
                if (PARSER == null) {
                    synchronized (NamedValue.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
        // The MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE cases break out to here and return the
        // shared default instance.
        return DEFAULT_INSTANCE;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final ByteString getNameBytes() {
        // A new UTF-8 ByteString is built on every call.
        return ByteString.copyFromUtf8(this.name);
    }

    @Override
    public final int getSerializedSize() {
        // A value of -1 means the size has not been computed yet; once cached, it goes stale if a
        // field changes afterwards.
        int i = this.memoizedSerializedSize;
        if (i != -1) {
            return i;
        }
        i = 0;
        if ((this.bitField & 1) == 1) {
            // computeStringSize counts the tag, the length varint and the UTF-8 bytes, so a name
            // of "ab" takes 1 + 1 + 2 = 4 bytes.
            i = 0 + CodedOutputStream.computeStringSize(1, getName());
        }
        if ((this.bitField & 2) == 2) {
            i += CodedOutputStream.computeStringSize(2, getValue());
        }
        i += this.unknownFields.getSerializedSize();
        this.memoizedSerializedSize = i;
        return i;
    }

    @Override
    public final String getValue() {
        return this.value;
    }

    @Override
    public final ByteString getValueBytes() {
        return ByteString.copyFromUtf8(this.value);
    }

    @Override
    public final boolean hasName() {
        return (this.bitField & 1) == 1;
    }

    @Override
    public final boolean hasValue() {
        return (this.bitField & 2) == 2;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
        if ((this.bitField & 1) == 1) {
            output.writeString(1, getName());
        }
        if ((this.bitField & 2) == 2) {
            output.writeString(2, getValue());
        }
        // Unknown fields are written after the known ones, matching the order that
        // getSerializedSize counts them in.
        this.unknownFields.writeTo(output);
    }
}
